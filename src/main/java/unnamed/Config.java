/*
 * Holds one shared static string, pending, which starts as null.
 */
package unnamed;

public final class Config
{
   public static String pending;

   static {
      pending = null;
   }

}
