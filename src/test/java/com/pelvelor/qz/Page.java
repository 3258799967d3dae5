/*
 * Test helper that starts MainActivity and plays the page's side of the bridge. send broadcasts a
 * callNativeFun intent, carrying a cmd and a params Bundle, through LocalBroadcastManager. The
 * Page is itself registered for the answer actions named at construction, collects those intents
 * in arrival order, and last searches them from newest to oldest.
 */
package com.pelvelor.qz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

//测试用：启动 MainActivity，像页面一样发 callNativeFun，收集原生的回答
class Page extends BroadcastReceiver {
    final MainActivity activity;
    final List<Intent> answers = new ArrayList<Intent>();

    Page(String... names) {
        try {//LocalBroadcastManager 是静态单例，不清掉的话前一个测试的接收者还在
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Receivers are registered only after setup, so answers broadcast during activity startup
        // are not collected.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String name : names) {
            LocalBroadcastManager.getInstance(activity).registerReceiver(this, new IntentFilter(name));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        answers.add(intent);
    }

    //cmd 之后是 params 的键值对
    void send(String cmd, String... params) {
        Bundle b = new Bundle();
        // Params pair up as key then value. An odd trailing key is dropped: ("a", "1", "b") puts
        // only a=1.
        for (int i = 0; i + 1 < params.length; i += 2) {
            b.putString(params[i], params[i + 1]);
        }
        Intent intent = new Intent("callNativeFun");
        intent.putExtra("cmd", cmd);
        intent.putExtra("params", b);
        // sendBroadcastSync delivers to matching receivers on this thread before returning.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(intent);
    }

    //最后一次收到的这个回答，没有则为 null
    Bundle last(String name) {
        for (int i = answers.size() - 1; i >= 0; i--) {
            if (answers.get(i).getAction().equals(name)) {
                Bundle extras = answers.get(i).getExtras();
                // An answer without extras still gives a non-null Bundle, so assertNotNull can
                // tell that it arrived.
                return extras == null ? new Bundle() : extras;
            }
        }
        return null;
    }
}
