/*
 * Plain holder with public fields; callers and record parsers fill it, and unset fields stay null
 * or zero.
 */
package com.zcw.ad;

/** One advertised app, as the ad server describes it. */
public final class AdInfo {
    public String url;
    public String title;
    public String packageName;
    public String desc;
    public int id;
    public int channel;
    public int position;
    public int style;
    public int kind;
}
