/*
 * Defines the terminal configuration keys, each with a default value, an optional validation
 * regex, a hidden flag and a remark that describes the key in Chinese with HTML line breaks. There
 * are four constructors, one for each mix of arguments a constant can supply. Any constant built
 * without a regex gets null for it, and any built without the flag is not hidden. getByString
 * turns a key string back into its constant.
 */
package com.quatezo.wmfp.constant;

public enum TermConfigKeys {
    /**
     * Built with the two-argument constructor, so this key has no regex and is not hidden. Its
     * empty default stands for the built-in mount paths.
     */
    UmsMountDirs("",                   "【U盘可能的挂载路径列表】<br>列出USB存储在终端上可能的挂载路径列表，不同路径之间使用\";\"分隔。如果值为空则表示使用默认值"),
    /**
     * The regex accepts 3 to 99. A single digit must be 3 to 9, and a two-digit value must not
     * start with 0, so "6" passes while "2" and "06" fail.
     */
    HttpRquestTimeout("6",  "^([3-9]|[1-9][0-9])$",                "【HTTP请求默认超时时间】<br>终端进行HTTP请求时的默认超时时间，单位秒。有效值范围3~99，典型值为：6。如果网络状况不好需要适当增加延迟时间"),
    TermHeartBeatInterval("40",    "^([1-5][0-9]|60)$",         "【终端消息队列心跳间隔】<br>终端消息队列心跳间隔，用于维持对消息推送通道的保活。单位：秒。有效值范围10~60，典型值40"),

    ScrollTextBgColor("5d5a79",    "^([0-9a-fA-F]{6}|[0-9a-fA-F]{8})$",     "【终端滚动字幕背景颜色】ARGB32颜色值字符串。示例：5d5a79"),
    ScrollTextFrontColor("ffffff", "^([0-9a-fA-F]{6}|[0-9a-fA-F]{8})$",     "【终端滚动字幕文字颜色】ARGB32颜色值字符串。示例：ffffff"),
    ScrollTextSize("36",           "^([1-4][0-9]|50)$",                     "【终端滚动字幕文字大小】有效值范围：10~50。数值越大表示文字越大"),
    ScrollTextSpeed("5",           "^([1-9]|1[0-9]|20)$",                   "【终端滚动字幕滚动速度】有效值范围：1~20。数值越大表示滚动速度越快"),

    TermImageDecodeCfg("1280*720,1024",  "^(([0-9]+)+([x|*][0-9]+)+([,|，][0-9]+))$", "【终端图片压缩配置阀值】示例值“1280*720,1024”含义为宽高超过1280*720或图片大小超过1024KB的需要压缩到阀值以内再展示，以兼容不同广告机终端显示能力低下"),

    /**
     * The constants from here that pass a boolean use the hidden-flag constructors, and all of
     * them pass true.
     */
    ReportLogMain("", "^(0|1)$", true,                                        "【终端自动向酒店端服务器上报Main分类的日志】<br>值定义： 0，不上报（默认）； 1，上报"),
    ReportLogSystem("", "^(0|1)$", true,                                     "【终端自动向酒店端服务器上报Main分类的日志】<br>值定义： 0，不上报（默认）； 1，上报"),
    AutoExecShellCmds("", true,                                              "【自动执行Shell命令或脚本】<br>终端每次开机后均会执行一次该脚本。值类型可以是文本、或文件"),
    EnableWpkgRemoteDebug("0", "^(0|1)$", true,                               "【是否开启页面远程调试】<br>值定义： 0，关闭； 1，开启"),
    ImageAnimType("-1", "^(-1|0|1|2|3|4|5|6|7|8|9|10|11|12|13|14)$", true, "【图片切换动画效果类型】<br>值定义：-1,随机 0,进入渐出； 1,左进右出; 2,右进左出; 3,下进上出 4,上进下出 5,缩小进缩小出 6,放大进放大出 7,左上角旋转进出 8,左上角旋转进出(反)9,左下角旋转进出 10,左下角旋转进出(反) 11,右上角旋转进出 12,右上角旋转进出(反) 13,右下角旋转进出 14,右下角旋转进出(反) "),

    WeatherCity("Beijing", ".*",                                             "【天气预报的城市】终端需要显示的哪个城市的天气预报"),

    /**
     * The first digit is optional, so the default "0" matches, as does any value up to 99. The
     * value 100 is matched through its own alternative.
     */
    Volume("0", "^([1-9]?[0-9]|100)$",                                       "【终端开机默认音量】有效值范围：0~100。数值越大表示音量越大");

  private final String defValue;
  private final String remark;
  /**
   * Null for constants built without a pattern, so callers of getValRegex must handle null.
   */
  private final String valRegex;
  private final boolean bHidden;

  TermConfigKeys(String defValue, String remark){
    this.defValue = defValue;
    this.remark = remark;
    this.valRegex = null;
    this.bHidden = false;
  }

  TermConfigKeys(String defValue, String valRegex, String remark){
    this.defValue = defValue;
    this.remark = remark;
    this.valRegex = valRegex;
    this.bHidden = false;
  }

  TermConfigKeys(String defValue, boolean bHidden, String remark){
    this.defValue = defValue;
    this.remark = remark;
    this.valRegex = null;
    this.bHidden = bHidden;
  }

  TermConfigKeys(String defValue, String valRegex, boolean bHidden, String remark){
    this.defValue = defValue;
    this.remark = remark;
    this.valRegex = valRegex;
    this.bHidden = bHidden;
  }

  public String getRemark() {
    return remark;
  }

  public String getDefValue() {
    return defValue;
  }

  public String getValRegex(){
    return this.valRegex;
  }

  public boolean isHidden() { return this.bHidden; }

  /**
   * Compares against toString(), which this enum does not override, so it matches the exact,
   * case-sensitive constant name. An unknown or null key returns null.
   */
  public static TermConfigKeys getByString(String key){
    for(TermConfigKeys item : TermConfigKeys.values()){
      if(item.toString().equals(key)) return item;
    }
    return null;
  }
}
