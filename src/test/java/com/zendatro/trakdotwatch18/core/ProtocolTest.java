/*
 * Tests Protocol's framing directly, without Android: CRC16 over a known input, a short frame
 * built, parsed back and rejected when damaged, and long frames cut into packets of at most 20
 * bytes. A frame has six header bytes, the data and three trailing bytes. In long frames a packet
 * number takes every twentieth byte of the stream, and generatePackages only cuts the stream at
 * those points. parseProtocolStream returns the type first, then the bytes after the header as
 * unsigned ints, packet numbers included.
 */
package com.zendatro.trakdotwatch18.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

/** The watch protocol's frames, as the service builds and splits them and reads the watch's. */
public class ProtocolTest {

    @Test
    public void crc16IsCcittWithSeedFfff() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        // The input is the usual CRC check string, and 0x29B1 is the CCITT result with initial
        // value FFFF.
        assertEquals(0x29B1, Protocol.CRC16(check, check.length, 0));
    }

    @Test
    public void shortFrameRoundTripsAndRejectsDamage() {
        byte[] frame = Protocol.generateProtocolStream(new byte[] { 1, 2, 3, (byte) 200 }, Protocol.MSG_UPDATE_TIME);
        // Four data bytes plus nine bytes of framing give 13; the frame starts with 1, then 9, and
        // ends with 0xFF.
        assertEquals(13, frame.length);
        assertEquals(1, frame[0]);
        assertEquals(9, frame[1]);
        assertEquals((byte) 0xFF, frame[12]);
        // Parsing yields the type, 129, then the data as unsigned ints, so byte 200 stays 200
        // instead of becoming -56.
        assertArrayEquals(new int[] { 129, 1, 2, 3, 200 }, Protocol.parseProtocolStream(frame));

        byte[] data = frame.clone();
        // Byte 7 is the second data byte, which the CRC16 covers.
        data[7] ^= 1;
        assertNull("a changed data byte fails the CRC16", Protocol.parseProtocolStream(data));
        byte[] header = frame.clone();
        // Byte 4 lies in the header, which the CRC8 covers.
        header[4] ^= 1;
        assertNull("a changed type fails the CRC8", Protocol.parseProtocolStream(header));
        // Three bytes are too short for a frame and parse to null.
        assertNull("a short frame", Protocol.parseProtocolStream(new byte[] { 1, 9, 0 }));
    }

    @Test
    public void longFrameCarriesEveryDataByteInNumberedPackets() {
        // An LCD frame: 5 header bytes and 96x128 pixels, 8 to a byte.
        byte[] lcd = new byte[1541];
        for (int i = 0; i < lcd.length; i++) {
            // The repeating pattern gives neighbouring bytes different values, so a dropped or
            // reordered byte shows.
            lcd[i] = (byte) (i * 7 + 3);
        }
        List<byte[]> packets = Protocol.generatePackages(Protocol.generateProtocolStream(lcd, Protocol.MSG_UPDATE_LCD));
        // The stream is 1541 + 9 + 81 packet numbers = 1631 bytes, cut into 81 full packets and an
        // 11-byte last packet.
        assertEquals(82, packets.size());

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Packet 0 holds the header in bytes 0 to 5 and 14 data bytes in bytes 6 to 19.
        data.write(packets.get(0), 6, 14);
        for (int i = 1; i < packets.size(); i++) {
            byte[] packet = packets.get(i);
            assertEquals(i, packet[0]);
            // Each later packet starts with its number; the last one also ends with the three
            // trailing bytes, so its data stops three bytes short.
            int end = (i == packets.size() - 1) ? packet.length - 3 : packet.length;
            data.write(packet, 1, end - 1);
            if (i < packets.size() - 1) {
                assertEquals(20, packet.length);
            }
        }
        assertArrayEquals(lcd, data.toByteArray());
    }
    @Test
    public void payloadsOfAnyLengthGoOutWholeInPacketsOfOneToTwenty() {
        // 11 bytes give a 20-byte stream, 12 a 21-byte one, 29 a 39-byte one.
        for (int length : new int[] { 11, 12, 29, 31 }) {
            byte[] payload = new byte[length];
            for (int i = 0; i < length; i++) {
                payload[i] = (byte) (i + 100);
            }
            byte[] stream = Protocol.generateProtocolStream(payload, Protocol.MSG_UPDATE_TIME);
            List<byte[]> packets = Protocol.generatePackages(stream);
            ByteArrayOutputStream sent = new ByteArrayOutputStream();
            for (byte[] packet : packets) {
                // No packet may be empty or longer than 20 bytes, whatever the payload length.
                assertTrue(length + ": packet of " + packet.length, packet.length > 0 && packet.length <= 20);
                sent.write(packet, 0, packet.length);
            }
            assertArrayEquals(stream, sent.toByteArray());

            int[] frame = Protocol.parseProtocolStream(stream);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (int i = 1; i < frame.length; i++) {
                // offset is the element's position in the stream; every multiple of 20 holds a
                // packet number equal to offset / 20, so i = 15 sits at offset 20 and must be 1.
                int offset = i - 1 + 6;
                if (offset % 20 == 0) {
                    assertEquals(offset / 20, frame[i]);
                } else {
                    // Every other byte is payload, and together they must rebuild it exactly.
                    data.write(frame[i]);
                }
            }
            assertArrayEquals(payload, data.toByteArray());
        }
    }
}
