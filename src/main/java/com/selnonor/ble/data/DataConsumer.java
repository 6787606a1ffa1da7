package com.selnonor.ble.data;

/**
 * 数据消费者
 * <p>
 * 接收从蓝牙设备收到的原始数据。
 */
public interface DataConsumer {

    /**
     * @param data 收到的原始字节，未经解析
     */
    void onDataReceived(byte[] data);
}
