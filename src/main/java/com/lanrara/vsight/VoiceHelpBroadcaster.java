package com.lanrara.vsight;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class VoiceHelpBroadcaster {
    /**
     * Broadcast to the RealWear Navigate Headset to setup the Help commands
     *
     * @param helpCommands is an ArrayList of string commands that the user can say
     */
    public static void broadcastHelpCommands(ArrayList<String> helpCommands, Context context) {
        Intent intent = new Intent("com.realwear.wearhf.intent.action.UPDATE_HELP_COMMANDS");
        intent.putStringArrayListExtra("com.realwear.wearhf.intent.extra.HELP_COMMANDS",helpCommands);
        intent.putExtra("com.realwear.wearhf.intent.extra.SOURCE_PACKAGE", context.getPackageName());
        context.sendBroadcast(intent);
    }
}
