package ca.solsatra.droidbridgelan.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the e4mc Retro Android native (Quiche 0.0.73.Final for arm64-v8a) that the
 * DroidBridge launcher packs into its native library folder and its APK. The real build can't be
 * had, so this writes an image of its shape, which holds no code: an AArch64 ELF64 shared object
 * with its soname, a GNU build-id note, one PT_LOAD over the whole file at the given alignment and
 * a dynamic section that lists the needed libraries. Usage: RetroNativeImage OUTPUT_FILE
 */
public final class RetroNativeImage {
    /** The build id that the launcher's native carries. */
    public static final String LAUNCHER_BUILD_ID = "bffe106cf8ae929f17c4f25851a782bd2e696459";
    public static final String SONAME = "libnetty_quiche-0.0.73.Final.so";
    public static final long ANDROID_PAGE = 16L * 1024L;

    private static final int HEADER = 64;
    private static final int PROGRAM_HEADER = 56;

    private RetroNativeImage() {
    }

    public static void main(String[] args) throws IOException {
        write(new File(args[0]), ANDROID_PAGE, LAUNCHER_BUILD_ID, "libc++_shared.so");
    }

    public static void write(File target, long alignment, String buildIdHex, String... needed) throws IOException {
        byte[] buildId = new byte[buildIdHex.length() / 2];
        for (int index = 0; index < buildId.length; index++) {
            buildId[index] = (byte) Integer.parseInt(buildIdHex.substring(index * 2, index * 2 + 2), 16);
        }
        StringBuilder strings = new StringBuilder("\0" + SONAME + "\0");
        int[] neededOffsets = new int[needed.length];
        for (int index = 0; index < needed.length; index++) {
            neededOffsets[index] = strings.length();
            strings.append(needed[index]).append('\0');
        }
        byte[] stringTable = strings.toString().getBytes(StandardCharsets.US_ASCII);

        int noteOffset = HEADER + 3 * PROGRAM_HEADER;
        int noteSize = 16 + align(buildId.length, 4);
        int stringOffset = noteOffset + noteSize;
        int dynamicOffset = align(stringOffset + stringTable.length, 8);
        int dynamicSize = (needed.length + 4) * 16;
        int size = dynamicOffset + dynamicSize;

        ByteBuffer image = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        image.put(new byte[] {0x7f, 'E', 'L', 'F', 2, 1, 1});
        image.putShort(16, (short) 3);            // ET_DYN
        image.putShort(18, (short) 183);          // EM_AARCH64
        image.putInt(20, 1);
        image.putLong(32, HEADER);                // e_phoff
        image.putShort(52, (short) HEADER);
        image.putShort(54, (short) PROGRAM_HEADER);
        image.putShort(56, (short) 3);
        programHeader(image, 0, 1, 4, 0, size, alignment);                         // PT_LOAD, R
        programHeader(image, 1, 2, 6, dynamicOffset, dynamicSize, 8);             // PT_DYNAMIC, RW
        programHeader(image, 2, 4, 4, noteOffset, noteSize, 4);                   // PT_NOTE, R

        image.position(noteOffset);
        image.putInt(4).putInt(buildId.length).putInt(3).put("GNU\0".getBytes(StandardCharsets.US_ASCII)).put(buildId);
        image.position(stringOffset);
        image.put(stringTable);
        image.position(dynamicOffset);
        for (int offset : neededOffsets) {
            image.putLong(1).putLong(offset);                  // DT_NEEDED
        }
        image.putLong(14).putLong(1);                          // DT_SONAME
        image.putLong(5).putLong(stringOffset);                // DT_STRTAB, an address: the load maps the file at 0
        image.putLong(10).putLong(stringTable.length);         // DT_STRSZ
        image.putLong(0).putLong(0);                           // DT_NULL

        OutputStream out = new FileOutputStream(target);
        try {
            out.write(image.array());
        } finally {
            out.close();
        }
    }

    private static void programHeader(ByteBuffer image, int index, int type, int flags, long offset, long size, long alignment) {
        int at = HEADER + index * PROGRAM_HEADER;
        image.putInt(at, type);
        image.putInt(at + 4, flags);
        image.putLong(at + 8, offset);
        image.putLong(at + 16, offset);
        image.putLong(at + 24, offset);
        image.putLong(at + 32, size);
        image.putLong(at + 40, size);
        image.putLong(at + 48, alignment);
    }

    private static int align(int value, int alignment) {
        return (value + alignment - 1) / alignment * alignment;
    }
}
