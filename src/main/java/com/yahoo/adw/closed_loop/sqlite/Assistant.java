/*
 * Converts between typed Java values and Hadoop record Buffers that hold the value's decimal text,
 * so values read from tables can travel in SqliteValue fields and be parsed back later. Each
 * getBuffer overload turns null into an empty Buffer and any other value into the bytes of its
 * string form, encoded with the platform default charset. The typed getters reverse this and
 * return null for a null or empty Buffer. For example, Integer 42 becomes the bytes of "42" and
 * reads back as 42, while null reads back as null.
 */
package com.yahoo.adw.closed_loop.sqlite;

import org.apache.hadoop.record.Buffer;

public class Assistant {
    /**
     * Booleans are stored as the text "1" or "0", not "true" or "false". getBoolValue reads them
     * back by comparing only with BOOLEAN_TRUE.
     */
    public static final String BOOLEAN_TRUE = "1";
    public static final String BOOLEAN_FALSE = "0";
    
    /**
     * An empty Buffer stands for null, which the getters below rely on when they test getCount() >
     * 0.
     */
    public  static Buffer getBuffer(Short value) {
        if (value != null) {
            return new Buffer(value.toString().getBytes());
        }
        else {
            return new Buffer();
        }
    }

    public  static Buffer getBuffer(Integer value) {
        if (value != null) {
            return new Buffer(value.toString().getBytes());
        }
        else {
            return new Buffer();
        }
    }

    public  static Buffer getBuffer(Long value) {
        if (value != null) {
            return new Buffer(value.toString().getBytes());
        }
        else {
            return new Buffer();
        }
    }

    public  static Buffer getBuffer(Boolean value) {
        if (value != null) {
            if (value) {
                return new Buffer(BOOLEAN_TRUE.getBytes());
            }
            else {
                return new Buffer(BOOLEAN_FALSE.getBytes());
            }
        }
        else {
            return new Buffer();
        }
    }

    public  static Buffer getBuffer(Float value) {
        if (value != null) {
            return new Buffer(value.toString().getBytes());
        }
        else {
            return new Buffer();
        }
    }

    public  static Buffer getBuffer(Double value) {
        if (value != null) {
            return new Buffer(value.toString().getBytes());
        }
        else {
            return new Buffer();
        }
    }

    /**
     * An empty string also yields a zero-length Buffer. After this call, "" and null look the same
     * to every getter that tests getCount().
     */
    public  static Buffer getBuffer(String value) {
        if (value != null) {
            return new Buffer(value.getBytes());
        }
        else {
            return new Buffer();
        }
    }
    
    /**
     * Returns the array that Buffer.get() gives, without copying it, whereas bufferToByteArray
     * below makes a copy.
     */
    public  static byte[] getByteArrayRefValue(Buffer value) {
        if (value != null) {
            return value.get();
        }
        else {
            return null;
        }
    }
    
    /**
     * Encodes the string through getBuffer first, so the bytes are the platform-default-charset
     * encoding of the text.
     */
    public  static byte[] getByteArrayRefValue(String value) {
        if (value != null) {
            return getByteArrayRefValue(getBuffer(value));
        }
        else {
            return null;
        }
    }

    /**
     * Parses the buffer's text as a decimal number. Text that is not a valid short, such as
     * "70000" or "abc", makes the Short constructor throw NumberFormatException.
     */
    public  static Short getShortValue(Buffer value) {
        if (value != null) {
            if (value.getCount() > 0) {
                return new Short(new String(value.get()));
            }
            else {
                return null;
            }
        }
        else {
            return null;
        }
    }

    public  static Integer getIntegerValue(Buffer value) {
        if (value != null) {
            if (value.getCount() > 0) {
                return new Integer(new String(value.get()));
            }
            else {
                return null;
            }
        }
        else {
            return null;
        }
    }

    public  static Long getLongValue(Buffer value) {
        if (value != null) {
            if (value.getCount() > 0) {
                return new Long(new String(value.get()));
            }
            else {
                return null;
            }
        }
        else {
            return null;
        }
    }

    /**
     * Any non-empty text other than "1" gives false, so "0", "true" and "yes" all read back as
     * false.
     */
    public  static Boolean getBoolValue(Buffer value) {
        if (value != null) {
            if (value.getCount() > 0) {
                String boolValue = new String(value.get());
                if (boolValue.equals(BOOLEAN_TRUE)) return true;
                else return false;
            }
            else {
                return null;
            }
        }
        else {
            return null;
        }
    }

    /**
     * Unlike the numeric getters, this method does not test getCount(), so an empty Buffer is not
     * turned into null here.
     */
    public  static String getStringValue(Buffer value) {
        if (value != null) {
            return new String(getByteArrayRefValue(value));
        }
        else {
            return null;
        }
    }

    public  static Float getFloatValue(Buffer value) {
        if (value != null) {
            if (value.getCount() > 0) {
                return new Float(new String(value.get()));
            }
            else {
                return null;
            }
        }
        else {
            return null;
        }
    }

    public  static Double getDoubleValue(Buffer value) {
        if (value != null) {
            if (value.getCount() > 0) {
                return new Double(new String(value.get()));
            }
            else {
                return null;
            }
        }
        else {
            return null;
        }
    }

    /**
     * Copies only the first getCount() bytes into a new array, so a Buffer with count 3 gives a
     * 3-byte array. An empty or null Buffer gives null instead of an empty array.
     */
    public static byte[] bufferToByteArray(Buffer buffer) {
        if (buffer != null) {
            if (buffer.getCount() > 0) {
                byte[] byteArray = new byte[buffer.getCount()];
                System.arraycopy(buffer.get(),0,byteArray,0,buffer.getCount());
                return byteArray;
            }
            else {
                return null;
            }            
        }
        else {
            return null;
        }
    }
}
