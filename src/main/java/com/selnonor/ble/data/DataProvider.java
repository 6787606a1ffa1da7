package com.selnonor.ble.data;

import android.support.annotation.NonNull;

/**
 * 数据供应商
 * <p>
 * 用于构建Data对象。实现者提供业务封包的字节数组即可。
 */
public interface DataProvider {

    /**
     * @return 业务封包的字节数组，不可为空，以空字节数组代替 null
     */
    @NonNull
    byte[] getData();
}
