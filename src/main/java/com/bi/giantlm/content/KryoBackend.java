/*
 * Stores one dataset of type cls as a single Kryo file at filename. When the base's useSign is
 * set, write prefixes a 32-byte HMAC-SHA256 tag computed with KEY, and read checks that tag before
 * deserializing the rest. Writing null removes the file.
 */
package com.bi.giantlm.content;

import com.bi.util.StreamUtil;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps one dataset in one file written by Kryo. A signed file starts with the HMAC-SHA256 of the
 * bytes that follow it.
 */
class KryoBackend extends NewStorage.StorageBackend {
    private static final byte[] KEY = "id.co.galbevel.lebihmurah".getBytes();
    /**
     * The HMAC-SHA256 output length, so it is both the header size and the offset of the payload.
     */
    private static final int SIGNATURE_LENGTH = 32;

    private final Kryo kryo = new Kryo();

    KryoBackend(Class<?> cls, Class<?> elementCls, String filename, int flag) {
        super(cls, elementCls, filename, flag);
        // With registration off, any class can be written and read without being registered first.
        kryo.setRegistrationRequired(false);
    }

    @Override
    protected Object read() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A missing file throws FileNotFoundException to the caller.
        FileInputStream in = new FileInputStream(filename);
        try {
            StreamUtil.copy(in, bytes, null, -1);
        } finally {
            in.close();
        }
        byte[] data = bytes.toByteArray();
        int start = 0;
        if (useSign) {
            // Checking the length first keeps copyOf from padding a short file; a short file or a
            // mismatched tag throws InvalidSignatureException.
            if (data.length < SIGNATURE_LENGTH || !MessageDigest.isEqual(Arrays.copyOf(data, SIGNATURE_LENGTH),
                    sign(data, SIGNATURE_LENGTH))) {
                throw new Storage.InvalidSignatureException();
            }
            start = SIGNATURE_LENGTH;
        }
        // Reads only the bytes after the header, as an instance of cls.
        return kryo.readObject(new Input(data, start, data.length - start), cls);
    }

    /**
     * A null object deletes the file. Any List is written as an ArrayList, the class read() asks for.
     */
    @Override
    protected void write(Object obj) throws IOException {
        File file = new File(filename);
        if (obj == null) {
            file.delete();
            return;
        }
        // Starts with a 4096-byte buffer; -1 lets it grow with no limit.
        Output output = new Output(4096, -1);
        kryo.writeObject(output, obj instanceof List ? new ArrayList<Object>((List<?>) obj) : obj);
        byte[] data = output.toBytes();
        FileOutputStream out = new FileOutputStream(file);
        try {
            // Tag first, then payload: the same layout read expects.
            if (useSign) {
                out.write(sign(data, 0));
            }
            out.write(data);
        } finally {
            out.close();
        }
    }

    private static byte[] sign(byte[] data, int offset) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            mac.update(data, offset, data.length - offset);
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            // A missing HmacSHA256 provider surfaces as an unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
