// Stand-in replacing the okhttputils library (com.zhy.http.okhttp), because no registry serves it
// here. The callback of OkHttpUtils' calls, run on the main thread.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

public abstract class StringCallback {

    public abstract void onResponse(String response, int id);

    public abstract void onError(Call call, Exception e, int id);
}
