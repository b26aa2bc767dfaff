package com.zalvoro.ar;

public final class R {
   public static final class attr {
      public static final int camera_id = 2130903201;
      public static final int show_fps = 2130904079;
   }

   public static final class id {
      public static final int any = 2131230806;
      public static final int back = 2131230814;
      public static final int front = 2131230933;
   }

   public static final class styleable {
      public static final int CameraBridgeViewBase_camera_id = 0;
      public static final int CameraBridgeViewBase_show_fps = 1;
      public static final int[] CameraBridgeViewBase = new int[]{
         2130903201, 2130904079
      };
   }
}
