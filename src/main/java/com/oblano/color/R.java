package com.oblano.color;

public final class R {
  private R() {
  }

  public static final class string {
    public static int app_name = 2131558428;

    private string() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    private mipmap() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131165307;

    public static int ic_launcher_foreground = 2131165308;

    private drawable() {
    }
  }

  public static final class color {
    public static int ic_launcher_background = 2131034176;

    private color() {
    }
  }

  public static final class style {
    public static int Theme_OblaNo = 2131624207;

    private style() {
    }
  }

  public static final class xml {
    public static int local_data_extraction_rules = 2131755008;

    private xml() {
    }
  }
}
