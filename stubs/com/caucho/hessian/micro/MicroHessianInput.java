// Stand-in for com.caucho.hessian.micro.MicroHessianInput: a Hessian 1.0 reader that also decodes maps ('M').
package com.caucho.hessian.micro;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Stand-in for com.caucho.hessian.micro.MicroHessianInput (Hessian 1.0 reply reader), with the
 * members hessian.client.HessianClient calls (the sync server stand-in in stubs/ reads calls with
 * readValue, readUtf, readBits and read). This class in stubs/ shadows the class of the same
 * name in the com.caucho:hessian jar on the class path: the jar's reader decodes no maps ('M'),
 * while the app reads every reply as a map. Maps become java.util.HashMap, lists java.util.Vector,
 * 'd' a java.util.Date, 'S'/'s'/'X'/'x' a String, 'B'/'b' a byte[], 'R' the earlier map or list,
 * and a fault 'f' an IOException carrying the fault's message.
 */
public class MicroHessianInput {
    public InputStream is;
    public List refs = new ArrayList();

    public MicroHessianInput(InputStream is) {
        this.is = is;
    }

    public void startReply() throws IOException {
        int tag = read();
        if (tag != 'r') {
            throw new IOException("expected hessian reply 'r' at " + code(tag));
        }
        read();
        read();
    }

    public void completeReply() throws IOException {
        int tag = read();
        if (tag != 'z') {
            throw new IOException("expected end of reply 'z' at " + code(tag));
        }
    }

    /** The class asked for is not needed: every value says its own type. */
    public Object readObject(Class expectedClass) throws IOException {
        return readValue(read());
    }

    public Object readValue(int tag) throws IOException {
        switch (tag) {
            case 'N':
                return null;
            case 'T':
                return Boolean.TRUE;
            case 'F':
                return Boolean.FALSE;
            case 'I':
                return Integer.valueOf((int) readBits(4));
            case 'L':
                return Long.valueOf(readBits(8));
            case 'D':
                return Double.valueOf(Double.longBitsToDouble(readBits(8)));
            case 'd':
                return new Date(readBits(8));
            case 'S': case 's': case 'X': case 'x': {
                StringBuilder sb = new StringBuilder();
                while (true) {
                    readUtf(sb, (int) readBits(2));
                    if (tag == 'S' || tag == 'X') {
                        return sb.toString();
                    }
                    tag = read();
                }
            }
            case 'B': case 'b': {
                java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                while (true) {
                    int len = (int) readBits(2);
                    for (int i = 0; i < len; i++) {
                        bos.write(read());
                    }
                    if (tag == 'B') {
                        return bos.toByteArray();
                    }
                    tag = read();
                }
            }
            case 'V': {
                Vector list = new Vector();
                refs.add(list);
                tag = skipTypeAndLength(read());
                while (tag != 'z') {
                    list.addElement(readValue(tag));
                    tag = read();
                }
                return list;
            }
            case 'M': {
                HashMap map = new HashMap();
                refs.add(map);
                tag = skipTypeAndLength(read());
                while (tag != 'z') {
                    Object key = readValue(tag);
                    map.put(key, readValue(read()));
                    tag = read();
                }
                return map;
            }
            case 'R':
                return refs.get((int) readBits(4));
            case 'f': {
                HashMap fault = new HashMap();
                tag = read();
                while (tag != 'z') {
                    Object key = readValue(tag);
                    fault.put(key, readValue(read()));
                    tag = read();
                }
                throw new IOException(fault.get("code") + ": " + fault.get("message"));
            }
            default:
                throw new IOException("unknown code: " + code(tag));
        }
    }

    /** Skips an optional 't' type and 'l' length; returns the tag after them. */
    public int skipTypeAndLength(int tag) throws IOException {
        if (tag == 't') {
            readUtf(new StringBuilder(), (int) readBits(2));
            tag = read();
        }
        if (tag == 'l') {
            readBits(4);
            tag = read();
        }
        return tag;
    }

    public long readBits(int bytes) throws IOException {
        long v = 0;
        for (int i = 0; i < bytes; i++) {
            v = (v << 8) | read();
        }
        return bytes == 4 ? (int) v : bytes == 2 ? (v & 0xffff) : v;
    }

    public void readUtf(StringBuilder sb, int chars) throws IOException {
        for (int i = 0; i < chars; i++) {
            int c = read();
            if (c >= 0xe0) {
                c = ((c & 0x0f) << 12) | ((read() & 0x3f) << 6) | (read() & 0x3f);
            } else if (c >= 0xc0) {
                c = ((c & 0x1f) << 6) | (read() & 0x3f);
            }
            sb.append((char) c);
        }
    }

    public int read() throws IOException {
        int c = is.read();
        if (c < 0) {
            throw new IOException("unexpected end of hessian reply");
        }
        return c;
    }

    public static String code(int tag) {
        return tag >= 0x20 && tag < 0x7f ? "'" + (char) tag + "'" : "0x" + Integer.toHexString(tag);
    }
}
