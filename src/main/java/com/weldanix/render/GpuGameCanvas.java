/*
 * Hosts an LWJGL OpenGL 3.3 core context inside an AWT component and delegates each frame's
 * drawing to a caller-supplied callback. The base canvas calls initGL once a context exists: it
 * loads the GL function pointers and creates the frame renderer. After that, paintGL requires the
 * renderer, passes it the framebuffer size, and presents the frame. During the first eight frames
 * it also reads back pixels until enough bright ones appear, and volatile fields let other threads
 * poll this progress. closeRenderer releases the renderer with the context current.
 */
package com.weldanix.render;

import java.awt.Dimension;
import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.awt.AWTGLCanvas;
import org.lwjgl.opengl.awt.GLData;
import org.lwjgl.system.MemoryStack;

public final class GpuGameCanvas extends AWTGLCanvas {
    @FunctionalInterface
    public interface FrameCallback {
        /**
         * Width and height are framebuffer pixels, which can differ from the component's size.
         */
        void render(OpenGlFrameRenderer renderer, int width, int height);
    }

    private final FrameCallback frameCallback;
    private OpenGlFrameRenderer frameRenderer;
    private String deviceDescription = "OpenGL device not initialized";
    /**
     * Written only from paintGL; volatile so pollers on other threads see recent values.
     */
    private volatile long presentedFrames;
    private volatile boolean visibleFrameConfirmed;

    public GpuGameCanvas(FrameCallback frameCallback, Dimension preferredSize) {
        super(glData());
        this.frameCallback = frameCallback;
        setPreferredSize(preferredSize);
    }

    @Override
    public void initGL() {
        // Must run before any GL call on this thread, including the renderer's constructor.
        GL.createCapabilities();
        frameRenderer = new OpenGlFrameRenderer();
        deviceDescription = frameRenderer.deviceDescription();
        System.out.println("Voxel 2 GPU renderer: " + deviceDescription);
    }

    @Override
    public void paintGL() {
        int framebufferWidth = getFramebufferWidth();
        int framebufferHeight = getFramebufferHeight();
        // Throws instead of drawing when initialization produced no renderer or the framebuffer
        // has zero size.
        if (frameRenderer == null || framebufferWidth < 1 || framebufferHeight < 1) {
            throw new IllegalStateException("OpenGL did not create a usable framebuffer.");
        }
        frameCallback.render(frameRenderer, framebufferWidth, framebufferHeight);
        // Readback happens before swapBuffers, while the back buffer still holds the new frame.
        // Checking stops after one success or eight presented frames, so later frames pay no
        // readback cost.
        if (!visibleFrameConfirmed && presentedFrames < 8L) {
            visibleFrameConfirmed = framebufferHasVisibleContent(
                framebufferWidth,
                framebufferHeight
            );
        }
        swapBuffers();
        presentedFrames++;
    }

    public String deviceDescription() {
        return deviceDescription;
    }

    public long presentedFrames() {
        return presentedFrames;
    }

    public boolean visibleFrameConfirmed() {
        return visibleFrameConfirmed;
    }

    /**
     * Returns early when no renderer exists; closing goes through runInContext because GL
     * resources must be freed with their context current.
     */
    public void closeRenderer() {
        if (frameRenderer == null) {
            return;
        }
        runInContext(() -> {
            frameRenderer.close();
            frameRenderer = null;
        });
    }

    private static GLData glData() {
        GLData data = new GLData();
        data.majorVersion = 3;
        data.minorVersion = 3;
        data.profile = GLData.Profile.CORE;
        data.forwardCompatible = false;
        data.doubleBuffer = true;
        data.depthSize = 24;
        data.alphaSize = 8;
        // Zero samples disables multisampling; swap interval 0 requests no vertical sync.
        data.samples = 0;
        data.swapInterval = 0;
        return data;
    }

    private static boolean framebufferHasVisibleContent(
        int framebufferWidth,
        int framebufferHeight
    ) {
        // Samples the centre of the frame first, then the upper middle.
        return regionHasVisibleContent(
            framebufferWidth,
            framebufferHeight,
            framebufferWidth / 2,
            framebufferHeight / 2
        ) || regionHasVisibleContent(
            framebufferWidth,
            framebufferHeight,
            framebufferWidth / 2,
            framebufferHeight / 4
        );
    }

    /**
     * Reads a window of up to 128×128 centred on the given point and shifted to stay inside the
     * framebuffer. For 1920×1080 centred at (960, 540), the window is 128×128 at (896, 476).
     */
    private static boolean regionHasVisibleContent(
        int framebufferWidth,
        int framebufferHeight,
        int centerX,
        int centerY
    ) {
        int sampleWidth = Math.min(128, framebufferWidth);
        int sampleHeight = Math.min(128, framebufferHeight);
        int sampleX = Math.max(
            0,
            Math.min(framebufferWidth - sampleWidth, centerX - sampleWidth / 2)
        );
        int sampleY = Math.max(
            0,
            Math.min(framebufferHeight - sampleHeight, centerY - sampleHeight / 2)
        );

        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Four bytes per pixel, matching the RGBA unsigned-byte readback.
            ByteBuffer pixels = stack.malloc(sampleWidth * sampleHeight * 4);
            GL11C.glReadPixels(
                sampleX,
                sampleY,
                sampleWidth,
                sampleHeight,
                GL11C.GL_RGBA,
                GL11C.GL_UNSIGNED_BYTE,
                pixels
            );
            int brightPixels = 0;
            for (int index = 0; index < pixels.capacity(); index += 4) {
                int red = pixels.get(index) & 0xFF;
                int green = pixels.get(index + 1) & 0xFF;
                int blue = pixels.get(index + 2) & 0xFF;
                // A pixel counts as bright when red, green and blue sum above 72, with alpha
                // ignored. The scan returns true at the twelfth bright pixel.
                if (red + green + blue > 72 && ++brightPixels >= 12) {
                    return true;
                }
            }
        }
        return false;
    }
}
