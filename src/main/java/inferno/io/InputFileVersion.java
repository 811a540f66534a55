/*
 * Defines the numbered revisions of the input file format as integer constants 1 through 17 and
 * marks the newest one as current.
 */
package inferno.io;

/**
 * Serialization versions of the input file format.
 */
public class InputFileVersion {
  /* Document Changes (Current = 17) */
  public static final int VERSION_001 = 1;
  public static final int VERSION_002 = 2;
  public static final int VERSION_003 = 3;
  public static final int VERSION_004 = 4;
  public static final int VERSION_005 = 5;
  public static final int VERSION_006 = 6;
  public static final int VERSION_007 = 7;
  public static final int VERSION_008 = 8;
  public static final int VERSION_009 = 9;
  public static final int VERSION_010 = 10;
  public static final int VERSION_011 = 11;
  public static final int VERSION_012 = 12;
  public static final int VERSION_013 = 13;
  public static final int VERSION_014 = 14;
  public static final int VERSION_015 = 15;
  public static final int VERSION_016 = 16;
  public static final int VERSION_017 = 17;

  /**
   * Refers to the last constant rather than a literal, so adding a revision means adding a
   * constant and repointing this one.
   */
  public static final int CURR_VERSION = VERSION_017;
}
