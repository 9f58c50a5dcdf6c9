/*
 * Static helpers used across the app: reading a UTF-8 text file into a string, inflating gzip
 * bytes, hashing a string with MD5 into hex or Base64 text, picking the list element whose mapped
 * integer lies closest to a target, and finding a category by id. Each method stands alone and
 * keeps no state. Mapper is the hook getNearestValue uses to turn elements into numbers, and
 * IntegerMapper is a shared instance of it for Integer lists.
 */
package com.evsanex.utils;

import com.evsanex.api.evsanex.model.Category;
import com.evsanex.billing.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.zip.GZIPInputStream;

public final class Utils {
    private Utils() {

    }


    public interface Mapper<T> {
        int map(T t);
    }

    /**
     * Each line is appended with a trailing '\n', so a file whose last line has no newline still
     * gains one. On a read error the stack trace is printed and whatever was read so far is
     * returned; a missing file gives an empty string.
     */
    public static String readFile(String file) {
        StringBuilder read = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(file)), "utf-8"))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                read.append(line).append('\n');
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return read.toString();
    }

    /**
     * Reads the gzip stream in 8 KB chunks into memory and returns all inflated bytes. Corrupt or
     * truncated input prints the trace, and the IOException is then thrown on to the caller.
     */
    public static byte[] decompressGzip(byte[] compressed) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(compressed);
        GZIPInputStream gzis = null;
        ByteArrayOutputStream baos = null;
        try {
            gzis = new GZIPInputStream(bais);
            byte[] buffer = new byte[8192];
            baos = new ByteArrayOutputStream();
            int count;
            while ((count = gzis.read(buffer, 0, 8192)) != -1) {
                baos.write(buffer, 0, count);
            }
            return baos.toByteArray();
        }
        catch (IOException ex) {
            // Log exception here.
            ex.printStackTrace();
            throw ex;
        }
        finally {
            // Do not miss to close the stream.
            if (baos != null)
                baos.close();
        }
    }

    public static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder(new BigInteger(1, messageDigest).toString(16));
            while (hexString.length() < 32) {
                hexString.insert(0, "0");
            }

            return hexString.toString();

        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when the platform lacks MD5; callers then get an empty string instead of an
        // exception.
        return "";
    }

    /**
        MD5 digest of the string, encoded as Base64
     */
    public static final String oldMd5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            return Base64.encode(messageDigest);

        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The list must be non-empty, since differences[0] is read unconditionally. Ties go to the
     * later element because of the <= test: for values 10, 20, 30 and a target of 15 the
     * differences are 5, 5, 15, so 20 is returned.
     */
    public static <T> T getNearestValue(List<T> list, int value, Mapper<T> mapper) {
        int differences[] = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            differences[i] = Math.abs(mapper.map(list.get(i)) - value);
        }
        int index = 0;
        int nearExpectValue = differences[0];
        for (int i = 1; i < differences.length; i++) {
            if (differences[i] <= nearExpectValue) {
                index = i;
                nearExpectValue = differences[i];
            }
        }
        return list.get(index);
    }

    /**
     * Returns the first category whose id equals catName ignoring case, or null when none matches.
     * catName must not be null, because equalsIgnoreCase is called on it.
     */
    public static Category getCategory(List<Category> categories, String catName) {
        for (Category category : categories) {
            if (catName.equalsIgnoreCase(category.getId())) {
                return category;
            }
        }
        return null;
    }

    public static class IntegerMapper implements Mapper<Integer> {
        private static IntegerMapper instance = new IntegerMapper();

        private IntegerMapper() {

        }

        @Override
        public int map(Integer integer) {
            // A null element maps to 0, so it is measured as if its value were zero.
            return (integer != null) ? integer : 0;
        }

        /**
         * Returns the one shared instance; the mapper holds no state, so a single instance serves
         * every caller.
         */
        public static IntegerMapper get() {
            return instance;
        }
    }
}
