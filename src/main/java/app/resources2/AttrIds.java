/*
 * Holds four int attribute resource id constants in an abstract, non-instantiable class, read
 * statically.
 */
package app.resources2;

/**
 * Attribute resource ids.
 */
public abstract class AttrIds {
  public static final int dimenAttrId = 2130969968;
  public static final int layoutAttrId = 2130969966;
  public static final int styleAttrId = 2130969695;
  public static final int insetsAttrId = 2130969567;
}
