/*
 * Holds string constants naming native shared libraries and the fixed directory path for them,
 * with no logic or state.
 */
package com.brivatia.screenlibrary.util;

public class CommandLineDesc {
    /**
     * The trailing slash lets any file name below be appended directly to form a full path.
     */
    public static final String APPPRIPATH = "/data/data/com.brivatia.sunlogin.service/lib/";

    /**
     * Each constant below is a bare file name without a directory.
     */
    public static final String INPUTAGENT = "liborayinput_agent.so";
    public static final String INPUTAGENT5 = "liborayinput_agent5.so";
    public static final String SCREENAGENT = "liborayscreen_agentn.so";
    public static final String CMDAGENT = "liborayrmt_agent.so";
    public static final String CMDAGENT5 = "liborayrmt_agent5.so";
    public static final String CMDAGENTN4 = "liborayrmt_agentn4.so";
    public static final String CMDAGENTN5 = "liborayrmt_agentn5.so";
    public static final String CMDAGENTN6 = "liborayrmt_agentn6.so";
    public static final String CMDSERVICE = "liborayremoteservice.so";
    public static final String CMDSERVICE5 = "liborayremoteservice5.so";


}
