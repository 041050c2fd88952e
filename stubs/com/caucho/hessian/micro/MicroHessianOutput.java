// Stand-in for com.caucho.hessian.micro.MicroHessianOutput: the Hessian 1.0 call writer the app's HessianClient uses.
package com.caucho.hessian.micro;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for com.caucho.hessian.micro.MicroHessianOutput (Hessian 1.0 call writer), with the
 * members hessian.client.HessianClient calls (the sync server stand-in in stubs/ writes its
 * replies with writeObject). This class in stubs/ shadows the class of the same
 * name in the com.caucho:hessian jar on the class path; it is written with its twin
 * MicroHessianInput, because the jar's micro input cannot read maps.
 * Writes: call 'c' 1 0 'm' len method args 'z'; null 'N'; Boolean 'T'/'F'; Integer 'I'; Long 'L';
 * Double 'D'; Date 'd'; String 'S'/'s' chunks; byte[] 'B'; Map 'M' 't' "" key value ... 'z';
 * List 'V' 't' "" 'l' len values ... 'z'.
 */
public class MicroHessianOutput {
    public OutputStream os;

    public MicroHessianOutput(OutputStream os) {
        this.os = os;
    }

    public void startCall(String method) throws IOException {
        os.write('c');
        os.write(1);
        os.write(0);
        os.write('m');
        writeUtf(method, 0, method.length());
    }

    public void completeCall() throws IOException {
        os.write('z');
    }

    public void writeObject(Object object) throws IOException {
        if (object == null) {
            os.write('N');
        } else if (object instanceof String) {
            String s = (String) object;
            int off = 0;
            while (s.length() - off > 0x8000) {
                os.write('s');
                writeUtf(s, off, 0x8000);
                off += 0x8000;
            }
            os.write('S');
            writeUtf(s, off, s.length() - off);
        } else if (object instanceof Boolean) {
            os.write(((Boolean) object).booleanValue() ? 'T' : 'F');
        } else if (object instanceof Integer || object instanceof Short || object instanceof Byte) {
            os.write('I');
            writeBits(((Number) object).longValue(), 4);
        } else if (object instanceof Long) {
            os.write('L');
            writeBits(((Long) object).longValue(), 8);
        } else if (object instanceof Double || object instanceof Float) {
            os.write('D');
            writeBits(Double.doubleToLongBits(((Number) object).doubleValue()), 8);
        } else if (object instanceof Date) {
            os.write('d');
            writeBits(((Date) object).getTime(), 8);
        } else if (object instanceof byte[]) {
            byte[] b = (byte[]) object;
            os.write('B');
            writeBits(b.length, 2);
            os.write(b);
        } else if (object instanceof Map) {
            os.write('M');
            writeType();
            Iterator it = ((Map) object).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                writeObject(e.getKey());
                writeObject(e.getValue());
            }
            os.write('z');
        } else if (object instanceof List) {
            List list = (List) object;
            os.write('V');
            writeType();
            os.write('l');
            writeBits(list.size(), 4);
            for (int i = 0; i < list.size(); i++) {
                writeObject(list.get(i));
            }
            os.write('z');
        } else {
            throw new IOException("unexpected object: " + object.getClass().getName());
        }
    }

    /** An empty type: 't' 0 0. */
    public void writeType() throws IOException {
        os.write('t');
        os.write(0);
        os.write(0);
    }

    public void writeBits(long v, int bytes) throws IOException {
        for (int shift = (bytes - 1) * 8; shift >= 0; shift -= 8) {
            os.write((int) (v >> shift) & 0xff);
        }
    }

    /** 16-bit length in chars, then each char as UTF-8 (surrogates one by one, as Hessian does). */
    public void writeUtf(String s, int off, int len) throws IOException {
        writeBits(len, 2);
        for (int i = off; i < off + len; i++) {
            char c = s.charAt(i);
            if (c < 0x80) {
                os.write(c);
            } else if (c < 0x800) {
                os.write(0xc0 + (c >> 6));
                os.write(0x80 + (c & 0x3f));
            } else {
                os.write(0xe0 + (c >> 12));
                os.write(0x80 + ((c >> 6) & 0x3f));
                os.write(0x80 + (c & 0x3f));
            }
        }
    }
}
