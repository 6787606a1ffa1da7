/*
 * Decodes the 8-byte feedback payload that Notification.decode passes in for tag 0x03 into text
 * about engine shut-off, power-on and engine start results. These 8 bytes are the 12-byte payload
 * without its 4-byte timestamp. The constructor keeps the array and takes the engine mode from the
 * low three bits of byte 6. getDescription joins the three section getters; each getter adds a
 * label to the output of a private decoder that maps set bits or small codes onto the string
 * tables. The comparison methods tell whether a newer feedback differs from this one, with or
 * without the mode.
 */
package com.selnonor.ble.protocol.receive;

import android.text.TextUtils;

/**
 * 指令反馈通知，提供熄火、上电、启动发动机的反馈描述
 */
public class FeedbackNotification extends Notification {

    /**
     * payload 总长度
     */
    private static final byte LENGTH = 12;
    /**
     * 指令反馈通知 tag
     */
    static final byte TAG = 0x03;

    /**
     * Indexed by the two-bit code in byte 3. Index 0 is never printed.
     */
    private static final String[] FLAME_OUT_STATUS_DESCRIPTION = {
            "Default",
            "远程熄火不成功",
            "远程熄火成功",
            "运行10min正常熄火",
    };

    /**
     * Entries 0 to 7 match bits 0 to 7 of byte 4. The last entry is driven by bit 3 of byte 6
     * instead.
     */
    private static final String[] FLAME_OUT_FEEDBACK_DESCRIPTION = {
            "发动机机油压力过低 ",
            "发动机冷却液温度过高 ",
            "MIL 指示灯亮 ",
            "车辆防入侵报警被激活 ",
            "发动机盖打开 ",
            "达到设定运行时间熄火 ",
            "收到TST熄火指令正常熄火 ",
            "DCDC 系统故障",
            "蓄电池充电故障",
    };

    /**
     * Entries 0 to 5 match bits 0 to 5 of byte 5. The last entry stands for any non-zero value in
     * bits 6 and 7.
     */
    private static final String[] POWER_ON_FEEDBACK_DESCRIPTION = {
            "正常熄火后车门状态未改变 ",
            "连续远程启动成功次数>=2 ",
            "四门\\引擎盖\\后备箱未关 ",
            "有效钥匙在车内 ",
            "危险警告灯激活 ",
            "车速不为0或无效 ",
            "其他原因（电子锁解锁失败、认证失败等） ",
    };

    /**
     * Indexed by the three-bit code in bits 0-2 of byte 7. Entry 0 is never printed.
     */
    private static final String[] START_ENGINE_FEEDBACK_DESCRIPTION_1 = {
            "Default",
            "TCU error ",
            "Immo authentication failure ",
            "ESCL authentication failure ",
            "PEPS failure(relay error) ",
            "RS timeout ",
    };

    /**
     * Entries 0 to 4 match bits 3 to 7 of byte 7.
     */
    private static final String[] START_ENGINE_FEEDBACK_DESCRIPTION_2 = {
            "车辆未在P挡 ",
            "手刹未拉上 ",
            "油量过低 ",
            "环境温度过低 ",
            "发动机处于运转状态 ",
    };

    private byte[] payloadWithoutTimeStamp;

    private byte mode;

    private String flameOutDescription;
    private String powerOnDescription;
    private String startEngineDescription;


    /**
     * Reads index 6 at once, so the array needs at least 7 bytes here. The decoders and
     * hasChangedExceptMode read up to index 7, so those need all 8 bytes.
     */
    public FeedbackNotification(byte[] payloadWithoutTimeStamp) {
        this.payloadWithoutTimeStamp = payloadWithoutTimeStamp;

        this.mode = (byte) (payloadWithoutTimeStamp[6] & 0b111);
    }


    /**
     * 此指令反馈对应的启动引擎是否是 BLE 指令启动
     *
     * @return true：是 BLE 指令启动发动机；false：其他方式启动发动机
     */
    public boolean isEngineStartedByBle() {
        // Mode 6 is the only value counted as a BLE start. For example, byte 6 = 0x0E gives 0x0E &
        // 7 = 6.
        return mode == 6;
    }

    /**
     * 获取此指令反馈中控制发动机的方式
     */
    public byte getEngineMode() {
        return mode;
    }


    public String getDescription() {
        StringBuilder sb = new StringBuilder();

        String flameOutDesc = getFlameOutDescription();
        if (!TextUtils.isEmpty(flameOutDesc)) {
            // Each non-empty part is wrapped in brackets. The first two parts are followed by a
            // comma even when no later part follows, so the text can end with a comma.
            sb.append('[').append(flameOutDesc).append(']').append(',');
        }

        String powerOnDesc = getPowerOnDescription();
        if (!TextUtils.isEmpty(powerOnDesc)) {
            sb.append('[').append(powerOnDesc).append(']').append(',');
        }

        String startEngine = getStartEngineDescription();
        if (!TextUtils.isEmpty(startEngine)) {
            sb.append('[').append(startEngine).append(']');
        }

        return sb.toString();
    }

    public String getFlameOutDescription() {
        // Built on the first call and then cached, including an empty result.
        if (flameOutDescription == null) {
            StringBuilder builder = new StringBuilder();
            StringBuilder sb = decodeFlameOutFeedback();
            if (sb.length() != 0) {
                builder.append("熄火反馈: ");
                builder.append(sb);
            }
            flameOutDescription = builder.toString();
        }
        return flameOutDescription;
    }

    public String getPowerOnDescription() {
        if (powerOnDescription == null) {
            StringBuilder builder = new StringBuilder();
            StringBuilder sb = decodePowerOnFeedback();
            // A non-empty text is returned from here without being stored. Only an empty result is
            // cached, so a non-empty one is rebuilt on every call.
            if (sb.length() != 0) {
                builder.append("上电反馈: ");
                builder.append(sb);
                return builder.toString();
            }
            powerOnDescription = builder.toString();
        }
        return powerOnDescription;
    }

    public String getStartEngineDescription() {
        if (startEngineDescription == null) {
            StringBuilder builder = new StringBuilder();
            StringBuilder sb = decodeStartEngineFeedback();
            // Same caching pattern as the power-on getter: only an empty result is stored.
            if (sb.length() != 0) {
                builder.append("启动反馈: ");
                builder.append(sb);
                return builder.toString();
            }
            startEngineDescription = builder.toString();
        }
        return startEngineDescription;
    }

    private StringBuilder decodeFlameOutFeedback() {
        StringBuilder sb = new StringBuilder();
        byte byte3 = payloadWithoutTimeStamp[3];
        // byte3 & 3 yields 0 to 3, which always falls within the four-entry status table.
        int index = byte3 & 3;
        if (index != 0) {
            sb.append(FLAME_OUT_STATUS_DESCRIPTION[index]);
            sb.append(",");
        }

        byte byte4 = payloadWithoutTimeStamp[4];
        for (int i = 0; i < 8; i++) {
            // byte4 is sign-extended to int, but bits 0-7 still match the wire byte, so bit 7 maps
            // to entry 7. For example, byte4 = 0x05 adds entries 0 and 2.
            if (((1 << i) & byte4) != 0) {
                sb.append(FLAME_OUT_FEEDBACK_DESCRIPTION[i]);
            }
        }

        // byte6 第 3 位，蓄电池充电故障
        byte byte6 = payloadWithoutTimeStamp[6];
        if ((byte6 & (1 << 3)) != 0) {
            sb.append(FLAME_OUT_FEEDBACK_DESCRIPTION[FLAME_OUT_FEEDBACK_DESCRIPTION.length - 1]);
        }
        return sb;
    }

    private StringBuilder decodePowerOnFeedback() {
        StringBuilder sb = new StringBuilder();
        byte byte5 = payloadWithoutTimeStamp[5];
        // byte5 0-5
        for (int i = 0; i < 6; i++) {
            if (((1 << i) & byte5) != 0) {
                sb.append(POWER_ON_FEEDBACK_DESCRIPTION[i]);
            }
        }
        // byte5 其他原因
        int other = (byte5 & 0b11000000) >>> 6;
        // Masking before the shift keeps only bits 6 and 7 of the sign-extended byte, giving 0 to
        // 3. Any non-zero value adds the single "other reasons" text.
        if (other != 0) {
            sb.append(POWER_ON_FEEDBACK_DESCRIPTION[POWER_ON_FEEDBACK_DESCRIPTION.length - 1]);
        }

        return sb;
    }

    private StringBuilder decodeStartEngineFeedback() {
        StringBuilder sb = new StringBuilder();
        int byte7 = payloadWithoutTimeStamp[7];
        // byte7 0-2 位
        int index = byte7 & 0b00000111;
        // Codes 6 and 7 have no entry in the table.
        if (index != 0 && index < START_ENGINE_FEEDBACK_DESCRIPTION_1.length) {
            sb.append(START_ENGINE_FEEDBACK_DESCRIPTION_1[index]);
        }
        // byte7 3-7 位
        int value = (byte7 >>> 3);
        // value keeps the sign extension of byte7, but the loop checks only its bits 0-4, which
        // are wire bits 3-7. For example, 0x88 gives code 0 plus entries 0 and 4.
        for (int i = 0; i < 5; i++) {
            if (((1 << i) & value) != 0) {
                sb.append(START_ENGINE_FEEDBACK_DESCRIPTION_2[i]);
            }
        }
        return sb;
    }


    /**
     * 判断两次反馈中是否由 BLE 启动发动机的状态是否改变
     */
    public boolean isEngineStartedByBleChanged(FeedbackNotification newInfo) {
        return isEngineStartedByBle() != newInfo.isEngineStartedByBle();
    }

    /**
     * 对比两个反馈是否有改变（除去 byte6 低 3 位的 Mode）
     */
    public boolean hasChangedExceptMode(FeedbackNotification newInfo) {
        // Walks bytes 0-7 of both payloads and stops at the first difference. Byte 6 is compared
        // with its three mode bits masked off, so a change of mode alone returns false, while the
        // battery-fault bit 3 still counts.
        for (int i = 0; i < 8; i++) {
            if (i == 6) {
                int b1 = payloadWithoutTimeStamp[6] & 0b11111000;
                int b2 = newInfo.payloadWithoutTimeStamp[6] & 0b11111000;
                if (b1 != b2) {
                    return true;
                }
                continue;
            }
            if (payloadWithoutTimeStamp[i] != newInfo.payloadWithoutTimeStamp[i]) {
                return true;
            }
        }
        return false;
    }

}
