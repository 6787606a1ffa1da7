/*
 * Reads an Intel HEX image (.hex or .hexe) and serves it as packets for a PHY over-the-air update.
 * parseFile splits the records into Partitions: each type 04 extended-address record closes the
 * data gathered so far, and a type 01 or 05 record closes the last one and stops reading. Each
 * Partition keeps its bytes as blocks of up to 16 packets, together with a CRC-16 and the fields
 * of a 16-byte header. A caller calls nextPartition, then nextBlock until it returns null, and the
 * resp constants are the device notifications that tell the caller which step comes next.
 */
package com.ixreno.ble.oad.phy;

import android.content.Context;
import android.util.Log;

import com.ixreno.api.DataUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

class HexeFile
{
    /**
     * Sum of the data sizes of all partitions in bytes, filled in at the end of parseFile;
     * partition headers are not counted.
     */
    private int totalSize;
    /**
     * Cursor into partitions; -1 means none is selected yet, and nextPartition increments it
     * before reading.
     */
    private int partitionPos = -1;
    private final List<Partition> partitions = new ArrayList<>();

    /**
     * Whole two-byte notification values from the device; the proxy compares each incoming
     * notification against these with Arrays.equals.
     */
    static final byte[] respCmdAck = new byte[]{0x00, (byte) 0x81};
    static final byte[] respFinished = new byte[]{0x00, (byte) 0x83};
    static final byte[] respBlockReady = new byte[]{0x00, (byte) 0x84};
    static final byte[] respPartitionReady = new byte[]{0x00, (byte) 0x85};
    static final byte[] respStartBlock = new byte[]{0x00, (byte) 0x87};

    private HexeFile(Context context, String filePath, boolean fromAssets) throws IOException
    {
        parseFile(context, filePath, fromAssets);
    }

    /**
     * Places each partition after the previous one: the previous size rounded down to a multiple
     * of 4, plus a 16-byte header gap. With flashAddr 0 and a previous size of 103, partition 1
     * gets 0 + 103 + 16 - 3 = 116; partition 0 keeps the value passed in.
     */
    private int computeFlashAddr(int partitionIndex, int flashAddr)
    {
        // 上一分区的flash地址 + 上一分区大小 + 16字节分区头，再减去大小对4的余数
        if(partitionIndex > 0)
        {
            int prevSize = partitions.get(partitionIndex - 1).size;
            flashAddr = flashAddr + prevSize + 16 - prevSize % 4;
        }
        return flashAddr;
    }

    /**
     * Returns null when context is null or parsing throws, so a malformed line, such as one too
     * short for the record-type substring, ends as null rather than an exception; the extension
     * check throws before any file is opened.
     */
    static HexeFile open(Context context, String filePath, boolean fromAssets)
    {
        if(context != null)
        {
            if(!filePath.endsWith(".hexe") && !filePath.endsWith(".hex"))
                throw new InvalidParameterException("PHY OAD file must be .hex or .hexe.");
            try
            {
                return new HexeFile(context, filePath, fromAssets);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void logMsg(String s)
    {
        Log.i("HEXEFile", s);
    }

    private void parseFile(Context context, String filePath, boolean fromAssets) throws IOException
    {
        InputStream is = fromAssets ? context.getAssets().open(filePath) : new FileInputStream(new File(filePath));
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line;

        StringBuffer raw = new StringBuffer();
        String high_addr_raw = "";
        int flash_addr = 0; // 记录Partition之间的flash_addr
        boolean high_addr_parsed = false;

        try
        {
            while ((line = reader.readLine()) != null)
            {
                line = line.trim();
                // Each line is ':' followed by the byte count (chars 1-3), the 16-bit address
                // (3-7), the record type (7-9) and the data from char 9, all in hex.
                int record_type = Integer.valueOf(line.substring(7, 9), 16);
                if(record_type == 0x00)
                {
                    int count = Integer.valueOf(line.substring(1, 3), 16);
                    // The first data record after a 04 record supplies the low four address
                    // digits, which are appended to the upper four from that 04 record; before any
                    // 04 record the string holds only these four digits.
                    if(!high_addr_parsed)
                    {
                        high_addr_parsed = true;
                        high_addr_raw += line.substring(3, 7);
                    }
                    // Taking exactly count*2 characters leaves out the trailing record checksum.
                    raw.append(line.substring(9, 9 + count * 2));
                }
                else if (record_type == 0x04)
                {
                    // 拆分保存分区
                    if(raw.length() > 0)
                    {
                        // Reached only when data was gathered, so a 04 record that comes before
                        // any data record creates no partition.
                        int partitionIndex = partitions.size();
                        // flash_addr is carried forward here, so each partition's address builds
                        // on the one before it.
                        flash_addr = computeFlashAddr(partitionIndex, flash_addr);
                        logMsg("extractData() - 111 partitionIndex=" + partitionIndex + ", flash_addr=" + flash_addr);
                        Partition p = new Partition(partitionIndex, flash_addr, high_addr_raw, raw.toString());
                        partitions.add(p);
                    }

                    // 重新准备下一次解析条件
                    // The upper 16 address bits come from the type 04 data field and apply to the
                    // partition that follows.
                    high_addr_raw = line.substring(9, 13);
                    high_addr_parsed = false;

                    raw = new StringBuffer();
                }
                else if(record_type == 0x05 || record_type == 0x01)
                {
                    // An end-of-file or start-linear-address record stores the last partition,
                    // even with no data, and ends parsing; any lines after it are ignored.
                    int partitionIndex = partitions.size();
                    int addrInFlash = computeFlashAddr(partitionIndex, flash_addr);
                    logMsg("extractData() - 222 partitionIndex=" + partitionIndex + ", flash_addr=" + addrInFlash);
                    Partition p = new Partition(partitionIndex, addrInFlash, high_addr_raw, raw.toString());
                    partitions.add(p);
                    break;
                }
            }
        }
        finally
        {
            reader.close();
        }

        for(Partition p : partitions)
        {
            totalSize += p.size;
        }
    }

    /**
     * nextPartition must be called first, because partitionPos is -1 until then.
     */
    byte[] nextBlock()
    {
        if(partitionPos < partitions.size())
        {
           return partitions.get(partitionPos).nextBlock();
        }
        else
        {
            Log.e("HEXEFile", "next() 111 - return null");
        }
        return null;
    }

    Partition nextPartition()
    {
        partitionPos++;
        logMsg("nextPartition() - mPartitionPos=" + partitionPos);
        if(partitionPos < partitions.size())
        {
            return partitions.get(partitionPos);
        }
        return null;
    }

    int getPartitionCount()
    {
        return partitions.size();
    }

    int getTotalSize()
    {
        return totalSize;
    }

    // 每个Block包含16个长度为20的数据包，每个Partition头占16字节
    class Partition
    {
        final int index;
        final int size;
        final int flashAddr;
        final int checksum;
        final String address;
        /**
         * Packets grouped by block; blockIndex and blockPos below form the read cursor that
         * Partition.nextBlock advances.
         */
        final List<List<byte[]>> blocks = new ArrayList<>();
        int blockIndex;
        int blockPos;

        Partition(int index, int flashAddr, String hexAddress, String hexValue)
        {
            byte[] intelHexBinVal = DataUtil.hexToByteArray(hexValue);
            this.index = index;
            address = hexAddress;
            // Two hex characters make one byte, so this is the data length in bytes, which also
            // goes into the header.
            size = hexValue.length() / 2;
            this.flashAddr = flashAddr;
            // CRC-16 of the partition data
            checksum = crc16(0, intelHexBinVal);
            splitBlocks(intelHexBinVal);
            logMsg(toString());
        }

        private void splitBlocks(byte[] binValBuffer)
        {
            // Packets come from DataUtil.splitData with length 20 and are grouped 16 to a block;
            // 35 packets give blocks of 16, 16 and 3.
            List<byte[]> pktList = DataUtil.splitData(binValBuffer, 20);
            List<byte[]> block = null;
            for(int i = 0; i < pktList.size(); i++)
            {
                // 每个Block包含16个数据包
                if(i % 16 == 0)
                {
                    block = new ArrayList<>();
                }

                block.add(pktList.get(i));
                // Adding the block when it fills or at the last packet keeps a short final block;
                // empty data gives no blocks.
                if((i + 1) % 16 == 0 || i == pktList.size() - 1)
                {
                    blocks.add(block);
                }
            }
        }

        /**
         * Bitwise CRC-16 that shifts right and XORs 0xA001 whenever the low bit is set, starting
         * from the given value; when it starts from 0, as here, the result stays within 16 bits.
         */
        int crc16(int crc, byte[] b)
        {
            int i;
            for (i = 0; i < b.length; i++)
            {
                // Maps a signed byte to 0..255, so -1 contributes 255.
                if (b[i] < 0)
                    crc ^= (b[i] + (1 << 8));
                else crc ^= b[i];
                for (int j = 8; j != 0; j--)
                {
                    if ((crc & 0x0001) != 0)
                        crc = (crc >> 1) ^ 0xA001;
                    else
                        crc = (crc >> 1);
                }
            }
            return crc;
        }

        /**
         * @return Partition header buffer
         */
        byte[] buildHeader()
        {
            // typedef struct {
            //   uint8_t  hdr;       // valid header has to be 0x02
            //   uint8_t  index;     // partition index
            //   uint32_t flash_addr;    // where to save in flash
            //   uint8_t  addr[4];       // address from the hex file, reversed
            //   uint32_t size;    // size of the partition data
            //   uint16_t crc;       // CRC of the partition data
            // } partition_t;
            byte[] header = new byte[16];
            // The multi-byte fields below are little-endian: a flashAddr of 0x00011000 becomes 00
            // 10 01 00 in bytes 2 to 5.
            header[0] = 0x02;
            header[1] = (byte) this.index;

            header[2] = (byte) (this.flashAddr & 0xFF);
            header[3] = (byte) ((this.flashAddr >> 8) & 0xFF);
            header[4] = (byte) ((this.flashAddr >> 16) & 0xFF);
            header[5] = (byte) ((this.flashAddr >> 24) & 0xFF);

            // Copied from offset 6 for as many bytes as the helper returns; bytes it does not
            // reach stay 0.
            byte[] addrArray = DataUtil.hexToReversedByteArray(address);
            System.arraycopy(addrArray, 0, header, 6, addrArray.length);

            header[10] = (byte) (this.size & 0xFF);
            header[11] = (byte) ((this.size >> 8) & 0xFF);
            header[12] = (byte) ((this.size >> 16) & 0xFF);
            header[13] = (byte) ((this.size >> 24) & 0xFF);

            // Only the low 16 bits of checksum are stored.
            header[14] = (byte) (this.checksum & 0xFF);
            header[15] = (byte) ((this.checksum >> 8) & 0xFF);

            return header;
        }

        @Override
        public String toString()
        {
            return "Partition [index=" + this.index + ", addr=0x" + this.address + ", flash_addr=0x"
                        + String.format("%08X", this.flashAddr) + ", size=0x" + String.format("%08X", this.size)
                        + ", checksum=0x" + String.format("%08X", this.checksum) + "]";
        }

        /**
         * Returns the packets of the current block in order, then returns null once while moving
         * to the next block, so the sender pauses until the device answers. With a 16-packet
         * block, calls 1 to 16 return packets and call 17 returns null and advances; after the
         * last block every call returns null.
         */
        byte[] nextBlock()
        {
            if(blockIndex < blocks.size())
            {
                List<byte[]> block = blocks.get(blockIndex);
                if(blockPos < block.size())
                {
                    return block.get(blockPos++);
                }
                else
                {
                    // The log names the reply the device should send next: 00 87 between blocks,
                    // 00 85 between partitions and 00 83 after the last one.
                    if(blockIndex < blocks.size() - 1)
                    {
                        logMsg("next() - PHY OTA Parition-" + partitionPos + " block-" + blockIndex + " 发送完毕，等待设备回复OTA response: 00 87");
                    }
                    else
                    {
                        if(partitionPos < partitions.size() - 1)
                        {
                            logMsg("next() - PHY OTA Parition-" + partitionPos + " 发送完毕，等待设备回复OTA response: 00 85");
                        }
                        else
                        {
                            logMsg("next() - PHY OTA文件发送完毕，等待设备回复OTA response: 00 83");
                        }
                    }
                    blockIndex++;
                    blockPos = 0;
                }
            }
            else
            {
                Log.e("HEXEFile", "next() 222 - return null");
            }
            return null;
        }
    }
}
