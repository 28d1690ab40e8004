/*
 * Builds on-disk model fixtures and a GL recorder for the link tests. dfm() returns a text model
 * of four parts plus a manufacturing section that callers extend; write() saves it next to the two
 * SLB shapes it names. slb() lays out a little-endian binary shape by writing each block, then
 * going back to fill a reserved address table with the blocks' offsets. RecordingGL is a dynamic
 * proxy that implements GL11 by logging each call with its arguments.
 */
package com.belnonex.vpsapviewer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL11;

/** Small DFM and SLB files written by the tests, and a recording GL11 in place of the GPU. */
final class ModelFiles {
    /**
     * Only static members are used; no instance is made.
     */
    private ModelFiles() {
    }

    /** Part 3 is the assembly of parts 1, 2 and 4; the flow has parts 1 and 2 on line 3. */
    static String dfm(int fileVersion, String manufacturingExtra) {
        // manufacturingExtra goes just before ManufacturingEnd, so callers can add separators and
        // work blocks.
        return "SystemBegin\nFileVersion " + fileVersion + "\nUpCoord 2\nSystemEnd\n"
                + "# parts\nBegin Assy\nNo 3\nEnd\n"
                + "Begin Base\nNo 1\nParentNo 3\nShapeB square.slb\nEnd\n"
                + "Begin Arm\nNo 2\nParentNo 3\nRelPosition 10 0 0\nRelAttitude 0 -1 0 1 0 0 0 0 1\nShapeB triangle.slb\nEnd\n"
                + "Begin Spare\nNo 4\nParentNo 3\nShapeB square.slb\nEnd\n"
                + "OrgLinkBegin\nx 1\nOrgLinkEnd\n"
                + "ManufacturingBegin\nVpsLinkNo_offset 100\n"
                + "PRT 101 00000001 00000003 1\nPRT 102 00000002 00000003 1\nASY 103 00000003 00000000 0\n"
                + manufacturingExtra
                + "ManufacturingEnd\n";
    }

    /** Work block 1 is the segment before the separator at flow object 2, block 2 the one after. */
    static final String TWO_BLOCKS = "Separators 00000003 1\n00000002\n"
            + "WorkBlock 1 00000003 First g1 1 0 0 00ff00\n"
            + "WorkBlock 2 00000003 Second g2 1 1 0 00ff00\n";

    /** A unit square of two triangles, red. */
    static byte[] square() {
        // Indices 0,1,2 and 0,2,3 give two triangles sharing the 0 to 2 diagonal; with no normals
        // the shape has one flat face.
        return slb(new float[][] { { 0, 0, 0 }, { 1, 0, 0 }, { 1, 1, 0 }, { 0, 1, 0 } }, new int[] { 0, 1, 2, 0, 2, 3 }, 0);
    }

    /** One triangle from (0,0,0) to (2,1,0). */
    static byte[] triangle() {
        return slb(new float[][] { { 0, 0, 0 }, { 2, 0, 0 }, { 0, 1, 0 } }, new int[] { 0, 1, 2 }, 0);
    }

    /**
     * An SLB shape: header, block addresses, counts, one colour, vertices, normals and one flat
     * face; with normals, two curved faces instead, whose indices take two bytes past 255 normals.
     */
    static byte[] slb(float[][] vertices, int[] triangles, int normals) {
        // Two faces only when normals are given, matching the counts written below.
        int faceCount = normals > 0 ? 2 : 1;
        // The buffer does not grow: 1024 bytes plus 12 per normal (three floats). The square needs
        // 21 + 36 + 34 + 12 + 48 + 41 = 192 bytes.
        ByteBuffer b = ByteBuffer.allocate(1024 + 12 * normals).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'H').putShort((short) 5).putShort((short) 0x2020).put(new byte[16]);
        // Offset 21, after the 21-byte header; 36 zero bytes hold nine int offsets filled in
        // later.
        int addresses = b.position();
        b.put(new byte[36]);
        int counts = b.position();
        // The two ints after the normal count read 1, 0 without normals and 0, 2 with them.
        b.putInt(0).putShort((short) 1).putInt(vertices.length).putInt(normals).putInt(0).putInt(0)
                .putInt(normals > 0 ? 0 : 1).putInt(normals > 0 ? 2 : 0).putInt(0);
        int colors = b.position();
        // The single colour is red, (1, 0, 0).
        b.putFloat(1).putFloat(0).putFloat(0);
        int vertexBlock = b.position();
        for (float[] v : vertices) {
            b.putFloat(v[0]).putFloat(v[1]).putFloat(v[2]);
        }
        int normalBlock = b.position();
        for (int i = 0; i < normals; i++) {
            b.putFloat(0).putFloat(0).putFloat(1);
        }
        int faces = b.position();
        for (int face = 0; face < faceCount; face++) {
            // Triangle count per face: 6 indices for the square gives 2.
            b.putInt(0).putShort((short) 0).putInt(triangles.length / 3);
            putIndices(b, triangles, normals);
            b.putInt(0).putInt(0).putInt(0).put((byte) 0);
            // A flat face ends with its normal (0, 0, 1); a curved face instead repeats the index
            // list, as normal indices.
            if (normals == 0) {
                b.putFloat(0).putFloat(0).putFloat(1);
            } else {
                putIndices(b, triangles, normals);
            }
        }
        int end = b.position();
        b.position(addresses);
        // Back-patches the nine offsets: counts, colours, vertices, normals, faces three times,
        // end twice; that is exactly 36 bytes.
        b.putInt(counts).putInt(colors).putInt(vertexBlock).putInt(normalBlock).putInt(faces).putInt(faces).putInt(faces).putInt(end).putInt(end);
        // Trimmed to the bytes written, so the file length is the shape's real size.
        return Arrays.copyOf(b.array(), end);
    }

    private static void putIndices(ByteBuffer b, int[] indices, int normals) {
        for (int index : indices) {
            // With more than 255 normals each index takes two bytes; otherwise the cast keeps only
            // the low byte.
            if (normals > 255) {
                b.putShort((short) index);
            } else {
                b.put((byte) index);
            }
        }
    }

    /** Writes model.dfm with square.slb and triangle.slb into the folder; returns the .dfm's URL. */
    static String write(File dir, String dfm) throws IOException {
        // Both shapes are rewritten on every call, so a folder always has the pair the DFM names.
        Files.write(new File(dir, "square.slb").toPath(), square());
        Files.write(new File(dir, "triangle.slb").toPath(), triangle());
        File file = new File(dir, "model.dfm");
        Files.write(file.toPath(), dfm.getBytes(StandardCharsets.UTF_8));
        return "file://" + file.getPath();
    }

    /** GL11 stand-in (the device): records every call, hands out names, reports ES 1.1. */
    static final class RecordingGL implements InvocationHandler {
        /**
         * Each entry is the method name followed by its arguments in order.
         */
        final List<Object[]> calls = new ArrayList<>();
        final GL11 gl = (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] { GL11.class }, this);
        /**
         * Starts at 1 so no generated name is 0, which GL reserves.
         */
        private int nextName = 1;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // args is null for methods with no parameters, so the entry then holds only the name.
            Object[] call = new Object[args == null ? 1 : args.length + 1];
            call[0] = method.getName();
            if (args != null) {
                System.arraycopy(args, 0, call, 1, args.length);
            }
            calls.add(call);
            if (method.getName().equals("glGetString")) {
                // Any glGetString query is answered with this ES 1.1 string.
                return "OpenGL ES-CM 1.1";
            }
            // Only array overloads of glGen* are handled, and only the slot at the given offset
            // (args[2]) is filled.
            if (method.getName().startsWith("glGen") && args[1] instanceof int[]) {
                ((int[]) args[1])[(Integer) args[2]] = nextName++;
            }
            Class<?> type = method.getReturnType();
            // Other calls answer false, 0 or null according to their return type.
            return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
        }

        List<Object[]> named(String name) {
            // Matching calls, in the order they were made.
            List<Object[]> found = new ArrayList<>();
            for (Object[] call : calls) {
                if (call[0].equals(name)) {
                    found.add(call);
                }
            }
            return found;
        }
    }
}
