/*
 * Opens TuSDK image pickers from an Activity and hands the resulting image path back through
 * GetPicListener. getPicUseCamera configures camera options, attaches a delegate to the camera
 * fragment the options create, and shows that fragment modally through a new TuSdkHelperComponent
 * kept in componentHelper. getPicUseCameraAndAlbum requires mounted external storage, then shows
 * the album component and resolves a path from whatever result it returns. Both methods return
 * without calling the listener when the camera check shows its alert.
 */
package com.drasavia.yunlehui.utils;

import android.app.Activity;
import android.os.Environment;
import android.text.TextUtils;

import org.lasque.tusdk.TuSdkGeeV1;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.utils.hardware.CameraHelper;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.impl.components.camera.TuCameraFragment;
import org.lasque.tusdk.impl.components.camera.TuCameraOption;
import org.lasque.tusdk.modules.components.TuSdkComponent;
import org.lasque.tusdk.modules.components.TuSdkHelperComponent;

/**
 * SDK工具类  调用时context必须是activity  例如: Activate.this
 */
public class TuSDKUtils {

    /**
     * Replaced on every getPicUseCamera call, so it only refers to the most recently presented
     * camera.
     */
    public static TuSdkHelperComponent componentHelper;

    /**
     * Shared by both pickers: onTuCameraCaptured also receives album picks, and onComponentError
     * reports that no usable image came back.
     */
    public interface GetPicListener {
        void onComponentError();

        void onTuCameraCaptured(String path);
    }

    /**
     * 打开相机拍照，拍照保存后通过 listener 返回图片路径
     *
     * @param context  context
     * @param listener 返回
     */
    public static void getPicUseCamera(Activity context, final GetPicListener listener) {
        // With no Activity nothing is presented and the listener is never called.
        if (context == null) return;
        // A true result means an alert has already been shown, so the caller gets no callback.
        if (CameraHelper.showAlertIfNotSupportCamera(context)) return;

        TuCameraOption cameraOption = new TuCameraOption();

        cameraOption.setSaveToAlbum(true);
        cameraOption.setOutputCompress(100);
        cameraOption.setEnableFilters(true);// 默认显示寄存器配置的滤镜列表
        cameraOption.setEnableFilterConfig(false);// 默认不显示滤镜配置栏
        cameraOption.setSaveLastFilter(true);
        cameraOption.setAutoSelectGroupDefaultFilter(true);
        cameraOption.setEnableFiltersHistory(true);
        cameraOption.setEnableOnlineFilter(true);
        cameraOption.setDisplayFiltersSubtitles(true);

        // Kept final so the delegate below can close this same fragment after a capture.
        final TuCameraFragment fragment = cameraOption.fragment();
        fragment.setDelegate(new TuCameraFragment.TuCameraFragmentDelegate() {
            @Override
            public void onTuAlbumDemand(TuCameraFragment cameraFragment) {

            }

            @Override
            public void onComponentError(TuFragment tuFragment, TuSdkResult result, Error error) {
                listener.onComponentError();
            }

            @Override
            public boolean onTuCameraFragmentCapturedAsync(TuCameraFragment cameraFragment, TuSdkResult result) {
                // Returns false, so the capture is not handled here; the result is expected in
                // onTuCameraFragmentCaptured.
                return false;
            }

            @Override
            public void onTuCameraFragmentCaptured(TuCameraFragment cameraFragment, TuSdkResult result) {
                // Hides the progress hub and closes the camera screen before handing back the
                // path, so the caller resumes on its own screen.
                fragment.hubDismissRightNow();
                fragment.dismissActivityWithAnim();
                listener.onTuCameraCaptured(result.imageSqlInfo.path);
            }
        });
        componentHelper = new TuSdkHelperComponent(context);
        componentHelper.presentModalNavigationActivity(fragment, true);
    }

    /**
     * 从相机或者相册获取单张照片
     *
     * @param activate          context
     * @param getPicUseCameraAndAlbumCallBack 这里会有 GetPicListener 回调 (参数中)
     */
    public static void getPicUseCameraAndAlbum(Activity activate, final GetPicListener getPicUseCameraAndAlbumCallBack) {
        // Without mounted storage the user sees a toast asking for an SD card and the callback is
        // never called.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            ToastUtils.show("请插入SD卡");
            return;
        }
        if (CameraHelper.showAlertIfNotSupportCamera(activate)) return;
        // The component closes itself on completion because of setAutoDismissWhenCompleted(true),
        // so the callback does not dismiss anything.
        TuSdkGeeV1.albumMultipleCommponent(activate, new TuSdkComponent.TuSdkComponentDelegate() {
            @Override
            public void onComponentFinished(TuSdkResult result, Error error, TuFragment lastFragment) {
                // The file path takes priority and the stored info path is the fallback: with
                // imageFile null and imageSqlInfo.path "/a.jpg" the result is "/a.jpg", and if
                // both are missing or empty an error is reported.
                String imagePath = null;
                if (result.imageFile != null) {
                    imagePath = result.imageFile.getAbsolutePath();
                } else if (result.imageSqlInfo != null) {
                    imagePath = result.imageSqlInfo.path;
                }
                if (TextUtils.isEmpty(imagePath)) {
                    getPicUseCameraAndAlbumCallBack.onComponentError();
                    return;
                }
                getPicUseCameraAndAlbumCallBack.onTuCameraCaptured(imagePath);
            }
        }).setAutoDismissWhenCompleted(true).showComponent();
    }
}
