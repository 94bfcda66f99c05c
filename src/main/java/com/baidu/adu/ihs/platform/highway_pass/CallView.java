/*
 * The incoming-call screen, shown over the app as a floating view. start keeps the Dart call's
 * Result: accept answers it with "accept" and shows the end button, reject answers "reject" and
 * closes the view, and a view closed before either answers "end". end closes the view.
 */
package com.baidu.adu.ihs.platform.highway_pass;

import android.app.Activity;
import android.view.View;

import com.baidu.adu.ihs.platform.highway_pass.databinding.CallViewBinding;
import com.imuxuan.floatingview.FloatingView;

import io.flutter.plugin.common.MethodChannel;

public class CallView {
    private static CallViewBinding binding;
    /** The pending answer to the Dart "call"; null once it has been answered. */
    private static MethodChannel.Result callResult;

    public static void start(MethodChannel.Result result, Activity activity) {
        if (binding != null) {
            end(false, null);
        }
        callResult = result;
        binding = CallViewBinding.inflate(activity.getLayoutInflater());
        binding.btnCallAccept.setOnClickListener(v -> {
            answer("accept");
            binding.btnCallAccept.setVisibility(View.GONE);
            binding.btnCallReject.setVisibility(View.GONE);
            binding.callBtnsSplit.setVisibility(View.GONE);
            binding.btnCallEnd.setVisibility(View.VISIBLE);
        });
        binding.btnCallReject.setOnClickListener(v -> {
            answer("reject");
            end(false, null);
        });
        binding.btnCallEnd.setOnClickListener(v -> end(false, null));
        FloatingView.get().customView(binding.getRoot());
    }

    /** Closes the call view; when answer is set, result is answered with true. */
    public static void end(boolean answer, MethodChannel.Result result) {
        answer("end");
        if (binding != null) {
            FloatingView.get().remove();
            binding = null;
        }
        if (answer) {
            result.success(true);
        }
    }

    private static void answer(String how) {
        if (callResult != null) {
            callResult.success(how);
            callResult = null;
        }
    }
}
