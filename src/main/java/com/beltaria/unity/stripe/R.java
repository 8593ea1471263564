package com.beltaria.unity.stripe;

public final class R {

   private R() {}

   public static final class drawable {

      public static int bg_image = 2131230919;

      private drawable() {}
   }

   public static final class font {

      public static int robotoregular = 2131296259;

      private font() {}
   }

   public static final class style {

      public static int AppTheme = 2132017164;

      public static int AppTheme_AppBarOverlay = 2132017165;

      public static int AppTheme_NoActionBar = 2132017166;

      public static int AppTheme_PopupOverlay = 2132017167;

      public static int Theme_AppCompat_Translucent = 2132018022;

      private style() {}
   }

   public static final class xml {

      public static int provider_paths = 2132148231;

      private xml() {}
   }
}
