/*
 * Holds the parking request code, service status and reason that Notification.decode extracts for
 * tag 0x01 under cmdId 0x03. The boolean queries either test the request code or delegate to the
 * status. getPausedOrFailureReason turns the reason into text. It uses the pause-code table when
 * the status is PAUSED and the 32-entry failure table when FAILED; for any other status it ignores
 * the reason and reports the status itself.
 */
package com.selnonor.ble.protocol.receive;

import android.support.annotation.NonNull;

import com.selnonor.ble.car.ParkingServiceStatus;

/**
 * 平行泊车状态通知
 */
public class RPAStatusNotification extends Notification {

    /**
     * Shares the value 0x01 with the distance packet's tag. That packet uses cmdId 1, so decode
     * keeps the two apart.
     */
    static final byte TAG = 0x01;

    /**
     * 平行泊车请求
     * <p>
     * 0x0E 请求选择泊入方向
     * 0x09 请求泊车确认
     */
    private byte request;

    /** 车端平行泊车状态 */
    private ParkingServiceStatus status;

    /**
     * 可恢复中断或泊车失败原因
     */
    private byte reason;

    /**
     * reason is a pause code when status is PAUSED and a failure code otherwise. decode picks
     * which one to pass, so the two arguments must agree.
     */
    public RPAStatusNotification(byte request, @NonNull ParkingServiceStatus status, byte reason) {
        this.request = request;
        this.status = status;
        this.reason = reason;
    }

    /**
     * 是否是主动请求选择泊入方向
     */
    public boolean isRequestSelectDir() {
        // request holds the low 5 bits of payload byte 2, so both 0x0E and 0x09 can occur. Any
        // other value makes both request checks return false.
        return request == 0x0E;
    }

    /**
     * 是否是主动请求泊车确认
     */
    public boolean isRequestParking() {
        return request == 0x09;
    }

    /**
     * 是否正在寻车位
     */
    public boolean isSearching() {
        return status.isSearching();
    }

    /**
     * 是否泊车完成
     */
    public boolean isCompleted() {
        return status.isCompleted();
    }

    /**
     * 是否泊车失败
     */
    public boolean isFailure() {
        return status.isFailed();
    }

    /**
     * 获取当前平行泊车服务状态
     */
    public ParkingServiceStatus getServiceStatus() {
        return status;
    }

    /** 获取当前可恢复中断或泊车失败原因 */
    public String getPausedOrFailureReason() {
        String des;
        // The reason is the top 3 bits of byte 7 (0 to 7) when paused, else its low 5 bits (0 to
        // 31). That range is fully covered in the failed branch, so its default case is reached
        // only when the reason is outside it.
        if (status == ParkingServiceStatus.PAUSED) {
            // Only codes 0, 3 and 5 have fixed text. Other codes fall to the hex message; for
            // example, code 7 gives the prefix followed by "7".
            switch (reason) {
                case 0:
                    des = "可恢复中断已解除";
                    break;
                case 3:
                    des = "车门未关";
                    break;
                case 5:
                    des = "不在操作范围内";
                    break;
                default:
                    des = "可恢复中断状态错误码："
                            + Integer.toHexString(reason);
                    break;
            }
        } else if (status == ParkingServiceStatus.FAILED) {
            // Codes 10 and 22 both map to "Reserved". In the default case Integer.toHexString
            // sign-extends a negative byte, so (byte) 0x80 would print "ffffff80".
            switch (reason) {
                case 0:
                    des = "No Request";
                    break;
                case 1:
                    des = "外部ECU故障。";
                    break;
                case 2:
                    des = "泊车系统内部故障。";
                    break;
                case 3:
                    des = "速度过高。";
                    break;
                case 4:
                    des = "超时。";
                    break;
                case 5:
                    des = "揉库次数过多。";
                    break;
                case 6:
                    des = "可恢复中断次数超限。";
                    break;
                case 7:
                    des = "油门干预。";
                    break;
                case 8:
                    des = "驾驶员干预挡位";
                    break;
                case 9:
                    des = "外部ECU激活。";
                    break;
                case 10:
                    des = "Reserved。";
                    break;
                case 11:
                    des = "轨迹超限。";
                    break;
                case 12:
                    des = "ACC功能开启";
                    break;
                case 13:
                    des = "空间受限。";
                    break;
                case 14:
                    des = "手机蓝牙连接中断。";
                    break;
                case 15:
                    des = "松安全带。";
                    break;
                case 16:
                    des = "驾驶员车门打开。";
                    break;
                case 17:
                    des = "EPB干预。";
                    break;
                case 18:
                    des = "车辆移动受阻。";
                    break;
                case 19:
                    des = "挡位响应错误";
                    break;
                case 20:
                    des = "后备箱打开。";
                    break;
                case 21:
                    des = "方向盘干预。";
                    break;
                case 22:
                    des = "Reserved。";
                    break;
                case 23:
                    des = "环视未打开。";
                    break;
                case 24:
                    des = "退出按钮";
                    break;
                case 25:
                    des = "车门上锁";
                    break;
                case 26:
                    des = "SBM原因退出。";
                    break;
                case 27:
                    des = "手机原因退出。";
                    break;
                case 28:
                    des = "遥控钥匙原因退出";
                    break;
                case 29:
                    des = "驻车未成功。";
                    break;
                case 30:
                    des = "TJA激活。";
                    break;
                case 31:
                    des = "手机电量过低。";
                    break;
                default:
                    des = "泊车失败状态错误码："
                            + Integer.toHexString(reason);
                    break;
            }
        } else {
            // NONE, SEARCHING and COMPLETED have no reason text. The status's string form is shown
            // instead and reason is ignored.
            des = "当前状态：" + status;
        }
        return des;
    }
}
