package com.yahoo.adw.closed_loop.mr;

/**
 * Avro specific record with nullable sid and URN strings, each defaulting to null.
 */
@org.apache.avro.specific.AvroGenerated
public class SidURNRecord extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  /**
   * Both fields are unions of null and string, and "avro.java.string":"String" makes Avro hand
   * back java.lang.String rather than Utf8, which the casts in put rely on.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"SidURNRecord\",\"namespace\":\"com.yahoo.adw.closed_loop.mr\",\"doc\":\"Sid and matched URN\",\"fields\":[{\"name\":\"sid\",\"type\":[\"null\",{\"type\":\"string\",\"avro.java.string\":\"String\"}],\"default\":null},{\"name\":\"URN\",\"type\":[\"null\",{\"type\":\"string\",\"avro.java.string\":\"String\"}],\"default\":null}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
  /**
   * Public fields stay accessible for direct use; the accessors below read and write the same
   * fields.
   */
  @Deprecated public java.lang.String sid;
  @Deprecated public java.lang.String URN;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.  If that is desired then
   * one should use {@link #newBuilder()}. 
   */
  public SidURNRecord() {}

  /**
   * All-args constructor.
   */
  public SidURNRecord(java.lang.String sid, java.lang.String URN) {
    this.sid = sid;
    this.URN = URN;
  }

  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  /**
   * Indexes follow the schema field order: 0 is sid, 1 is URN; any other index throws.
   */
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return sid;
    case 1: return URN;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    // The cast throws ClassCastException if a reader supplies a non-String value.
    case 0: sid = (java.lang.String)value$; break;
    case 1: URN = (java.lang.String)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'sid' field.
   */
  public java.lang.String getSid() {
    return sid;
  }

  /**
   * Sets the value of the 'sid' field.
   * @param value the value to set.
   */
  public void setSid(java.lang.String value) {
    this.sid = value;
  }

  /**
   * Gets the value of the 'URN' field.
   */
  public java.lang.String getURN() {
    return URN;
  }

  /**
   * Sets the value of the 'URN' field.
   * @param value the value to set.
   */
  public void setURN(java.lang.String value) {
    this.URN = value;
  }

  /** Creates a new SidURNRecord RecordBuilder */
  public static com.yahoo.adw.closed_loop.mr.SidURNRecord.Builder newBuilder() {
    return new com.yahoo.adw.closed_loop.mr.SidURNRecord.Builder();
  }
  
  /** Creates a new SidURNRecord RecordBuilder by copying an existing Builder */
  public static com.yahoo.adw.closed_loop.mr.SidURNRecord.Builder newBuilder(com.yahoo.adw.closed_loop.mr.SidURNRecord.Builder other) {
    return new com.yahoo.adw.closed_loop.mr.SidURNRecord.Builder(other);
  }
  
  /** Creates a new SidURNRecord RecordBuilder by copying an existing SidURNRecord instance */
  public static com.yahoo.adw.closed_loop.mr.SidURNRecord.Builder newBuilder(com.yahoo.adw.closed_loop.mr.SidURNRecord other) {
    return new com.yahoo.adw.closed_loop.mr.SidURNRecord.Builder(other);
  }
  
  /**
   * RecordBuilder for SidURNRecord instances.
   */
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<SidURNRecord>
    implements org.apache.avro.data.RecordBuilder<SidURNRecord> {

    private java.lang.String sid;
    private java.lang.String URN;

    /** Creates a new Builder */
    private Builder() {
      super(com.yahoo.adw.closed_loop.mr.SidURNRecord.SCHEMA$);
    }
    
    /** Creates a Builder by copying an existing Builder */
    private Builder(com.yahoo.adw.closed_loop.mr.SidURNRecord.Builder other) {
      super(other);
      // Only values valid for the field schema are copied, and the set flag travels with them so
      // build keeps them over defaults.
      if (isValidValue(fields()[0], other.sid)) {
        this.sid = (java.lang.String) data().deepCopy(fields()[0].schema(), other.sid);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.URN)) {
        this.URN = (java.lang.String) data().deepCopy(fields()[1].schema(), other.URN);
        fieldSetFlags()[1] = true;
      }
    }
    
    /** Creates a Builder by copying an existing SidURNRecord instance */
    private Builder(com.yahoo.adw.closed_loop.mr.SidURNRecord other) {
            super(com.yahoo.adw.closed_loop.mr.SidURNRecord.SCHEMA$);
      // Copies from a record start with all flags clear; a field is marked set only if its value
      // passes validation.
      if (isValidValue(fields()[0], other.sid)) {
        this.sid = (java.lang.String) data().deepCopy(fields()[0].schema(), other.sid);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.URN)) {
        this.URN = (java.lang.String) data().deepCopy(fields()[1].schema(), other.URN);
        fieldSetFlags()[1] = true;
      }
    }

    /** Gets the value of the 'sid' field */
    public java.lang.String getSid() {
      return sid;
    }
    
    /** Sets the value of the 'sid' field */
    public com.yahoo.adw.closed_loop.mr.SidURNRecord.Builder setSid(java.lang.String value) {
      // validate throws if the value is not allowed by the schema; null is allowed here because
      // both fields are null unions.
      validate(fields()[0], value);
      this.sid = value;
      fieldSetFlags()[0] = true; 
      return this; 
    }
    
    /** Checks whether the 'sid' field has been set */
    public boolean hasSid() {
      return fieldSetFlags()[0];
    }
    
    /** Clears the value of the 'sid' field */
    public com.yahoo.adw.closed_loop.mr.SidURNRecord.Builder clearSid() {
      sid = null;
      // Clearing the flag makes build fall back to the schema default, null.
      fieldSetFlags()[0] = false;
      return this;
    }

    /** Gets the value of the 'URN' field */
    public java.lang.String getURN() {
      return URN;
    }
    
    /** Sets the value of the 'URN' field */
    public com.yahoo.adw.closed_loop.mr.SidURNRecord.Builder setURN(java.lang.String value) {
      validate(fields()[1], value);
      this.URN = value;
      fieldSetFlags()[1] = true; 
      return this; 
    }
    
    /** Checks whether the 'URN' field has been set */
    public boolean hasURN() {
      return fieldSetFlags()[1];
    }
    
    /** Clears the value of the 'URN' field */
    public com.yahoo.adw.closed_loop.mr.SidURNRecord.Builder clearURN() {
      URN = null;
      fieldSetFlags()[1] = false;
      return this;
    }

    @Override
    public SidURNRecord build() {
      try {
        SidURNRecord record = new SidURNRecord();
        // Unset fields take the schema default, so a builder with nothing set yields null sid and
        // URN.
        record.sid = fieldSetFlags()[0] ? this.sid : (java.lang.String) defaultValue(fields()[0]);
        record.URN = fieldSetFlags()[1] ? this.URN : (java.lang.String) defaultValue(fields()[1]);
        return record;
      } catch (Exception e) {
        // Any failure resolving a default is rethrown unchecked as AvroRuntimeException.
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }
}
