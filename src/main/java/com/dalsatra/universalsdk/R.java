package com.dalsatra.universalsdk;

public final class R {
   public static final class bool {
      public static final int nix_sdk_enable_experimental_usb = 2130968580;
      public static final int nix_sdk_enforce_authorization = 2130968581;
   }

   public static final class raw {
      public static final int a2b1_clut = 2131689472;
      public static final int a2b1_input_curves = 2131689473;
      public static final int b2a1_clut = 2131689474;
      public static final int b2a1_input_curves = 2131689475;
      public static final int b2a1_output_curves = 2131689476;
   }

   public static final class string {
      public static final int nix_sdk_build_allocations = 2131755198;
      public static final int nix_sdk_build_uuid = 2131755199;
      public static final int nix_sdk_name = 2131755200;
      public static final int nix_sdk_prefix = 2131755201;
   }

   public static final class xml {
      public static final int backup_scheme = 2131951616;
      public static final int nix_sdk_tracker = 2131951621;
   }
}
