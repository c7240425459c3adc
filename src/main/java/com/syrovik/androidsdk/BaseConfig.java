package com.syrovik.androidsdk;

import java.util.HashMap;

/**
 * Extra arguments sent along with each created video or played one.
 */
public abstract class BaseConfig {

    protected HashMap<String, String> extraArgs;

    public HashMap<String, String> getExtraArgs() {
        return extraArgs;
    }

    public void setExtraArgs(HashMap<String, String> extraArgs) {
        this.extraArgs = extraArgs;
    }
}
