/*
 * Draws frames from a SurfaceTexture through GlRenderer with a named filter and hands each frame
 * to VideoRecorder. When recording is unsupported, it draws AR component decorations and a fading
 * end background on screen instead. onSurfaceCreated builds the texture and surface and signals
 * the handler. onDrawFrame then latches the frame, drives a small recorder status machine, draws,
 * and advances componentIndex through VideoEncoder.frameComponents. setEffect replaces the
 * component list, and release frees the surface and the GL helper.
 */
package com.cysavan.color.render;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import com.cysavan.animation.Keyframe;
import com.cysavan.color.AppDirs;
import com.cysavan.color.activity.VideoEditActivity;
import com.cysavan.color.ar.ARView;
import com.cysavan.color.data.ARComponent;
import com.cysavan.color.data.AREffect;
import com.cysavan.color.data.Component;
import com.cysavan.color.gl.AndroidGlContext;
import com.cysavan.color.gl.GlRenderer;
import com.cysavan.color.gl.ViewportHelper;
import com.cysavan.color.video.VideoEncoder;
import com.cysavan.color.video.VideoRecorder;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.and.lib.util.SystemOut;
import org.opencv.core.Rect;

@SuppressLint({ "InlinedApi", "NewApi" })
public class VideoRenderer implements GLSurfaceView.Renderer {

	private Context context;
	// componentIndex indexes VideoEncoder.frameComponents and goes up by one on each frame that
	// has a component. setComponentIndex can move it.
	private int componentIndex;// 此参数用来设置每帧视频的 组件index
	private GlRenderer eglHelper;
	private String filterName = "Normal";

	private int[] textureIds = new int[1];
	private float[] mTextureTransformMatrix = new float[16];
	private SurfaceTexture surfaceTexture;
	private Handler handler;

	private VideoRecorder recorder;
	public static final int STATUS_IDLE = 0;
    public static final int STATUS_ACTIVE = 1;
    public static final int STATUS_CONTEXT_READY = 2;
	
	// The value is -1 only until initStatus runs in the constructor. The default switch branches
	// handle any value outside the three constants.
	private int status = -1;

	private boolean supported = false;
	
	public static final int VIDEO_WIDTH = 720;
	// 720 * 720 * 8 = 4,147,200 bits per second.
	public static final int VIDEO_BIT_RATE = VIDEO_WIDTH * VIDEO_WIDTH * 8;
	
    private int viewSize;
    
    private ARView endBackground;

	/**
	 * 组件
	 */
	private List<ARComponent> arComponents = new ArrayList<ARComponent>();

	private Component currentComponent;

	public VideoRenderer(Context context, int viewSize, Handler handler) {
		this.handler = handler;
        this.viewSize = viewSize;
		this.context = context;

		recorder = new VideoRecorder(this.context);
		
		ViewportHelper.setOffset(0f, 0f);
		initStatus();
	}
	
	// If the recorder is already recording, the status starts at CONTEXT_READY. The first frame
	// then hands the new EGL context to the running recording instead of starting another.
	private void initStatus() {
	    supported = recorder.isRecording();
        if (supported) {
            status = STATUS_CONTEXT_READY;
        } else {
            status = STATUS_IDLE;
        }
	}

	public boolean isSupported() {
        return supported;
    }

    public void setSupported(boolean supported) {
        this.supported = supported;
    }

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// This must run before any onDrawFrame, because drawing uses surfaceTexture and eglHelper.
		setupSurface();
		// The ARViews and the end background are told about the new GL context only after
		// setupSurface has created it.
		for (int i = 0; i < arComponents.size(); i++) {
			if (arComponents.get(i).getArView() != null) {
				arComponents.get(i).getArView().onContextCreated();
			}
		}
		if (endBackground != null) {
			endBackground.onContextCreated();
		}

		if (handler != null) {
			handler.sendEmptyMessage(VideoEditActivity.OnSurfaceCreated);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (handler != null) {
            // Removing any pending message before the 100 ms delayed send collapses rapid size
            // changes into one OnSurfaceChanged message.
            handler.removeMessages(VideoEditActivity.OnSurfaceChanged);
            handler.sendEmptyMessageDelayed(VideoEditActivity.OnSurfaceChanged, 100);
        }
	}
	
	// Built lazily, once, on the GL thread. When frameComponents exist, k1 lasts 30 with weight 0
	// and k2 has weight 1, matching the 30-frame end window in onDrawFrame. The animation stays
	// paused until that window starts.
	private void initEndBackground() {
	    if (endBackground == null) {
	        endBackground = new ARView();
            
            Keyframe k1 = new Keyframe();
            Keyframe k2 = new Keyframe();
            
            if (VideoEncoder.frameComponents != null) {
                k1.duration = 30;
                k1.tag = 0;
                k1.weight = 0;
                k2.weight = 1f;
            }
            
            endBackground.fullScreen = true;
            endBackground.animation.keyframes.add(k1);
            endBackground.animation.keyframes.add(k2);
            endBackground.setImagePath(AppDirs.EFFECT_IMG_DIR + "video_end_bg.png");
            endBackground.setViewSize(viewSize);
            endBackground.followTarget = false;
            endBackground.animation.setPaused(true);
        }
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		// updateTexImage must come before getTransformMatrix so the matrix matches the frame just
		// latched.
		surfaceTexture.updateTexImage();//更新texture 获得图像数据
		
		recorder.prepare();
		initEndBackground();
		
       if (supported) {//如果支持录制
            // While supported, IDLE starts a 720x720 recording on the current EGL context, and
            // CONTEXT_READY passes that context to the recorder. Both then become ACTIVE. When
            // unsupported, ACTIVE or CONTEXT_READY stops recording and returns to IDLE.
            switch (status) {
            case STATUS_IDLE:
                recorder.startRecording(new VideoRecorder.EncoderConfig(VIDEO_WIDTH, VIDEO_WIDTH, VIDEO_BIT_RATE, EGL14.eglGetCurrentContext()));
                status = STATUS_ACTIVE;
                break;
            case STATUS_ACTIVE:
                break;
            case STATUS_CONTEXT_READY:
                recorder.updateSharedContext(EGL14.eglGetCurrentContext());
                status = STATUS_ACTIVE;
                break;
            default:
                SystemOut.print("unknown status " + status);
                break;
            }
       } else {
           switch (status) {
           case STATUS_IDLE:
               break;
           case STATUS_ACTIVE:
           case STATUS_CONTEXT_READY:
               recorder.stopRecording();
               status = STATUS_IDLE;
               break;
           default:
               throw new RuntimeException("unknown status " + status);
           }
       }
        
		//提取图片设置滤镜
		applyFilter();
		
		surfaceTexture.getTransformMatrix(mTextureTransformMatrix);
		eglHelper.drawFrame(textureIds[0],mTextureTransformMatrix);//设置滤镜等操作
		
		// Once componentIndex reaches the list size, no component is set and the index stops
		// advancing.
		if (VideoEncoder.frameComponents != null && VideoEncoder.frameComponents.size() > componentIndex) {
		    currentComponent = VideoEncoder.frameComponents.get(componentIndex);
		    recorder.setComponent(currentComponent);
		    if (!supported) {
		        if (currentComponent != null) {
		            drawComponents(currentComponent.rect);
		        } else {
		            drawComponents(null);
		        }
		        
		        // endDiff counts the frames left, including this one. With size 100 and index 70,
		        // endDiff is 30, which starts the animation, and indices 70 to 99 draw the end
		        // background.
		        int endDiff = VideoEncoder.frameComponents.size() - componentIndex;
                if (endDiff <= 30) {
                    if (endDiff == 30) {
                        endBackground.animation.start();
                    }
                    endBackground.drawFrame(null);
                }
		    } else if (handler != null) {
		        // When recording is supported, decorations are not drawn here; RefreshProgress is sent
		        // instead.
		        handler.sendEmptyMessage(VideoEditActivity.RefreshProgress);
		    }
		    componentIndex ++;
		}
		
		// The texture id and frame reach the recorder on every call, whether or not a component
		// was found.
		recorder.setTextureId(textureIds[0]);
		recorder.frameAvailable(surfaceTexture);
	}
	
	public void setComponentIndex(int index) {
	    componentIndex = index;
	}
	
	// The rect comes from the current frame component, or null when that component is null, and is
	// passed to every ARView draw.
	private  void drawComponents(Rect rect) {//为相机帧加上装饰效果
	    if(arComponents!=null){
	        for(int i=0;i<arComponents.size();i++){
	            ARComponent component=arComponents.get(i);
	            if(component!=null&&component.getArView()!=null){
	                component.getArView().draw(component, rect);
	            }
	        }
	    }
	}

	// Called from onSurfaceCreated each time a surface is created. It makes a new GlRenderer, a
	// texture from it, and a SurfaceTexture bound to that texture id.
	public void setupSurface() {
		eglHelper = new GlRenderer(new AndroidGlContext(context));
		textureIds[0] = eglHelper.createTexture();
		surfaceTexture = new SurfaceTexture(textureIds[0]);
	}


    /**
     * 设置滤镜名称
     * 
     * @param name
     */
    public void setFilterName(String name) {
        filterName = name;
        // The recorder gets the same name. On screen, applyFilter picks it up on the next frame.
        recorder.setFilterName(filterName);
    }
	
	public void applyFilter() {
        // Runs on every frame, so a name set by setFilterName takes effect at the next draw.
        eglHelper.getFilterController().setFilter(filterName);
	}

	/**
	 * ARView被包含在ARComponent中。
	 * 
	 * @param arEffect
	 *            包含一个或多个ARComponent
	 */
	public void setEffect(AREffect arEffect) {
		// A null effect keeps the previous components. Every component must be an ARComponent or
		// the assignment throws.
		if(arEffect!=null){
			/**
			 * 初始化effect设置各个显示要素：ARComponent中的组件等。
			 */
			arComponents.clear();
			// Each component gets an ARView built from viewSize and the effect path. The whole
			// list is then shared with the recorder.
			for (int i = 0; i < arEffect.getComponent().size(); i++) {
				ARComponent component = arEffect.getComponent().get(i);
				component.setArView(ARView.create(viewSize, component,
						arEffect.getPath()));
				arComponents.add(component);
			}
			
			recorder.setComponents(arComponents);
		}
	}

	public SurfaceTexture getSurfaceTexture() {
		return surfaceTexture;
	}

	// The fields are nulled so a repeated call does nothing. A later onDrawFrame needs
	// setupSurface to have run again.
	public void release(){
	    if (surfaceTexture != null) {
            SystemOut.print("renderer pausing -- releasing SurfaceTexture");
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (eglHelper != null) {
            eglHelper.release(false);
            eglHelper = null;
        }
	}
	
}
