package com.selnonor.ble.data;

import io.reactivex.Completable;
import io.reactivex.Scheduler;

/**
 * 数据写入者
 * <p>
 * 把{@link DataProvider}提供的字节写到蓝牙设备。
 */
public interface DataWriter {

    /**
     * @return 写入完成或出错的事件
     */
    Completable write(DataProvider dataProvider);

    /**
     * @return 执行写入的线程
     */
    Scheduler getWriteScheduler();
}
