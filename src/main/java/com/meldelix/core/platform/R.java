package com.meldelix.core.platform;

public final class R 
{
   /** Do not use. */
   private R()
   {
      // Empty.
   }
}
