/*
 * Draws one game frame with OpenGL 3.3 from a VoxelRenderer.GpuFrame plus an optional 2D overlay
 * image. render first brings GPU state up to date: the screen-sized textures, the shared 16x16
 * tile atlas, per-chunk vertex buffers cached by ChunkPos, the per-frame dynamic mesh, the player
 * color and depth images, and torch particles. It then draws the sky, opaque world, player,
 * particles, translucent world, an optional underwater tint and the overlay, in that order. Atlas
 * slots and the chunk cache are tied: rebuilding the atlas drops every cached chunk buffer, so
 * those vertices are rebuilt with new slot coordinates. Construction, render and close all issue
 * GL calls and need the same current context.
 */
package com.weldanix.render;

import com.weldanix.world.ChunkPos;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.lwjgl.opengl.GL33C.*;
import static org.lwjgl.system.MemoryUtil.*;

/**
 * Owns every GL object it creates in the constructor and every chunk buffer it creates later;
 * close deletes all of them, along with the native upload buffers from MemoryUtil.
 */
public final class OpenGlFrameRenderer implements AutoCloseable {
    /**
     * Side length of one atlas slot in pixels. Each texture array handed to atlasTile must hold
     * TILE_SIZE * TILE_SIZE packed pixels, because tileUploadBuffer is sized for exactly that
     * many.
     */
    private static final int TILE_SIZE = 16;

    /**
     * Input layout from the mesh data: three position floats, two texture coordinates, then three
     * light levels (read by the shader as sky, block and direct light).
     */
    private static final int SOURCE_VERTEX_FLOATS = 8;
    /**
     * The GPU layout inserts two floats, the atlas column and row, between the texture coordinates
     * and the light levels, making 8 + 2 = 10 floats, a 40-byte stride.
     */
    private static final int WORLD_VERTEX_FLOATS = 10;
    private static final int WORLD_VERTEX_STRIDE = WORLD_VERTEX_FLOATS * Float.BYTES;
    /**
     * Particle layout: position xyz, size, type, alpha and seed, giving 7 floats and a 28-byte
     * stride, in the order appendParticle writes them.
     */
    private static final int PARTICLE_VERTEX_FLOATS = 7;
    private static final int PARTICLE_VERTEX_STRIDE = PARTICLE_VERTEX_FLOATS * Float.BYTES;
    /**
     * Upper bound on cached chunk buffers; synchronizeChunkBuffers evicts the least recently used
     * entries beyond it.
     */
    private static final int MAX_CACHED_CHUNKS = 1024;
    /**
     * Must match the length of the headlight arrays declared in the world fragment shader;
     * configureWorldProgram clamps the frame's list to this count.
     */
    private static final int MAX_HEADLIGHTS = 8;
    /**
     * Packed 0xRRGGBB color that setColorUniform splits into three channels for the underwater
     * tint pass.
     */
    private static final int UNDERWATER_TINT = 0x176C91;
    private static final int UNDERWATER_FOG = 0x174F73;
    /**
     * Alpha used when the tint quad is blended over the finished scene.
     */
    private static final float UNDERWATER_ALPHA = 0.22745098f;

    /**
     * Keyed by array identity, not contents. Reusing the same int[] instance maps to one slot,
     * while two distinct arrays with equal pixels take two slots. Values are row-major slot
     * indices into the atlas.
     */
    private final IdentityHashMap<int[], Integer> atlasTiles = new IdentityHashMap<>();
    /**
     * Access-ordered map (third constructor argument true), so every get or put moves the entry to
     * the end. The first entry in iteration is therefore the least recently touched chunk, which
     * is the one the eviction loop removes.
     */
    private final LinkedHashMap<ChunkPos, GpuChunkBuffer> chunkBuffers = new LinkedHashMap<>(128, 0.75f, true);

    /**
     * Six linked programs. The sky, tint and plain screen programs share one full-screen vertex
     * shader.
     */
    private final int worldProgram;
    private final int screenProgram;
    private final int playerProgram;
    private final int tintedScreenProgram;
    private final int skyProgram;
    private final int particleProgram;

    /**
     * Camera uniform locations for the world program; the particle program has its own set because
     * uniform locations differ between programs.
     */
    private final WorldUniforms worldUniforms;
    private final CameraUniforms particleCameraUniforms;
    private final int particleTimeUniform;
    private final int worldTextureUniform;
    private final int worldAtlasSizeUniform;
    private final int worldAmbientUniform;
    private final int worldDirectUniform;
    private final int worldSkyTopUniform;
    private final int worldHorizonUniform;
    private final int worldFogDistanceUniform;
    private final int worldUnderwaterUniform;
    private final int worldAnimationTimeUniform;
    private final int worldHeadlightCountUniform;
    /**
     * One location per headlight array element. glGetUniformLocation returns -1 for names the
     * linker dropped, and glUniform calls with -1 are ignored by OpenGL.
     */
    private final int[] worldHeadlightPositionUniforms = new int[MAX_HEADLIGHTS];
    private final int[] worldHeadlightDirectionUniforms = new int[MAX_HEADLIGHTS];
    private final int screenDepthUniform;
    private final int screenForceOpaqueUniform;
    private final int screenTextureUniform;
    private final int playerColorTextureUniform;
    private final int playerDepthTextureUniform;
    private final int tintColorUniform;
    private final int tintAlphaUniform;
    private final int skyTopUniform;
    private final int skyHorizonUniform;
    private final int skyViewportUniform;
    private final int skySunCenterUniform;
    private final int skyMoonCenterUniform;
    private final int skyBodySizeUniform;
    private final int skySunColorUniform;
    private final int skyMoonColorUniform;
    private final int skySunVisibleUniform;
    private final int skyMoonVisibleUniform;
    private final int skyCameraPositionUniform;
    private final int skyCameraForwardUniform;
    private final int skyCameraRightUniform;
    private final int skyCameraUpUniform;
    private final int skyFocalUniform;
    private final int skyCloudTimeUniform;
    private final int skyCloudRangeUniform;
    private final int skyCloudLightUniform;
    private final int skyCloudsVisibleUniform;
    private final int skyRingWorldUniform;

    /**
     * The dynamic mesh pair is refilled on every frame with GL_DYNAMIC_DRAW, unlike the per-chunk
     * buffers that only change with a chunk's revision.
     */
    private final int dynamicOpaqueVao;
    private final int dynamicOpaqueVbo;
    private final int dynamicTranslucentVao;
    private final int dynamicTranslucentVbo;
    private final int particleVao;
    private final int particleVbo;
    /**
     * Holds one full-screen quad shared by the sky, player, tint and overlay passes.
     */
    private final int screenVao;
    private final int screenVbo;
    private final int atlasTexture;
    private final int playerTexture;
    private final int playerDepthTexture;
    private final int overlayTexture;
    /**
     * Atlas side in pixels, capped at 2048. For example, 2048 gives 2048 / 16 = 128 columns and
     * 128 * 128 = 16384 slots.
     */
    private final int atlasSize;
    private final int atlasColumns;
    private final int atlasCapacity;
    /**
     * Reused staging area of 16 * 16 * 4 = 1024 native bytes for one atlas tile.
     */
    private final ByteBuffer tileUploadBuffer;

    /**
     * Native staging buffers sized to textureWidth * textureHeight. They are null until
     * ensureTextureDimensions first runs and are reallocated whenever the dimensions change.
     */
    private IntBuffer pixelUploadBuffer;
    private FloatBuffer playerDepthUploadBuffer;
    /**
     * Long.MIN_VALUE works as "nothing uploaded", so the first frame with a non-empty player
     * region always uploads.
     */
    private long uploadedPlayerRevision = Long.MIN_VALUE;
    private int uploadedPlayerWidth;
    private int uploadedPlayerHeight;
    /**
     * False until a full-size upload has filled the player textures since their last reallocation.
     * After that, only the changed rectangle is sent.
     */
    private boolean playerTexturesInitialized;
    private int dynamicOpaqueVertexCount;
    private int dynamicTranslucentVertexCount;
    private int particleCount;
    /**
     * Next free atlas slot. Slots are never reused individually; the whole atlas is reset instead.
     */
    private int nextAtlasTile;
    /**
     * Current size of the player, depth and overlay textures. The frame and the overlay both
     * resize them, so differing sizes between the two cause a reallocation and a full player
     * re-upload.
     */
    private int textureWidth;
    private int textureHeight;

    public OpenGlFrameRenderer() {
        // Culling is off, so faces are drawn whatever their winding.
        glDisable(GL_CULL_FACE);
        glEnable(GL_DEPTH_TEST);
        glEnable(GL_MULTISAMPLE);
        glEnable(GL_PROGRAM_POINT_SIZE);
        glDepthFunc(GL_LESS);
        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        // Client pixel rows are read with no row padding, which matches the tightly packed buffers
        // built by the upload methods.
        glPixelStorei(GL_UNPACK_ALIGNMENT, 1);

        // createProgram throws IllegalStateException carrying the driver's log if any shader fails
        // to compile or link, so construction fails before any uniform lookup.
        worldProgram = createProgram(WORLD_VERTEX_SHADER_SOURCE, WORLD_FRAGMENT_SHADER_SOURCE);
        screenProgram = createProgram(SCREEN_VERTEX_SHADER_SOURCE, SCREEN_FRAGMENT_SHADER_SOURCE);
        playerProgram = createProgram(PLAYER_VERTEX_SHADER_SOURCE, PLAYER_FRAGMENT_SHADER_SOURCE);
        tintedScreenProgram = createProgram(SCREEN_VERTEX_SHADER_SOURCE, TINTED_FRAGMENT_SHADER_SOURCE);
        skyProgram = createProgram(SCREEN_VERTEX_SHADER_SOURCE, SKY_FRAGMENT_SHADER_SOURCE);
        particleProgram = createProgram(PARTICLE_VERTEX_SHADER_SOURCE, PARTICLE_FRAGMENT_SHADER_SOURCE);

        // Uniform locations are looked up once here; the draw methods only set values.
        worldUniforms = worldUniforms(worldProgram);
        particleCameraUniforms = cameraUniforms(particleProgram);
        particleTimeUniform = glGetUniformLocation(particleProgram, "animationTime");
        worldTextureUniform = glGetUniformLocation(worldProgram, "textureAtlas");
        worldAtlasSizeUniform = glGetUniformLocation(worldProgram, "atlasSize");
        worldAmbientUniform = glGetUniformLocation(worldProgram, "ambientLight");
        worldDirectUniform = glGetUniformLocation(worldProgram, "directSunlight");
        worldSkyTopUniform = glGetUniformLocation(worldProgram, "skyTopColor");
        worldHorizonUniform = glGetUniformLocation(worldProgram, "horizonColor");
        worldFogDistanceUniform = glGetUniformLocation(worldProgram, "fogDistance");
        worldUnderwaterUniform = glGetUniformLocation(worldProgram, "underwater");
        worldAnimationTimeUniform = glGetUniformLocation(worldProgram, "animationTime");
        worldHeadlightCountUniform = glGetUniformLocation(worldProgram, "headlightCount");
        // Array uniforms are looked up element by element, using names such as
        // "headlightPosition[3]".
        for (int index = 0; index < MAX_HEADLIGHTS; index++) {
            worldHeadlightPositionUniforms[index] =
                    glGetUniformLocation(worldProgram, "headlightPosition[" + index + "]");
            worldHeadlightDirectionUniforms[index] =
                    glGetUniformLocation(worldProgram, "headlightDirection[" + index + "]");
        }
        screenDepthUniform = glGetUniformLocation(screenProgram, "screenDepth");
        screenForceOpaqueUniform = glGetUniformLocation(screenProgram, "forceOpaque");
        screenTextureUniform = glGetUniformLocation(screenProgram, "screenTexture");
        playerColorTextureUniform = glGetUniformLocation(playerProgram, "playerTexture");
        playerDepthTextureUniform = glGetUniformLocation(playerProgram, "playerDepthTexture");
        tintColorUniform = glGetUniformLocation(tintedScreenProgram, "tintColor");
        tintAlphaUniform = glGetUniformLocation(tintedScreenProgram, "tintAlpha");
        skyTopUniform = glGetUniformLocation(skyProgram, "skyTopColor");
        skyHorizonUniform = glGetUniformLocation(skyProgram, "horizonColor");
        skyViewportUniform = glGetUniformLocation(skyProgram, "viewportSize");
        skySunCenterUniform = glGetUniformLocation(skyProgram, "sunCenter");
        skyMoonCenterUniform = glGetUniformLocation(skyProgram, "moonCenter");
        skyBodySizeUniform = glGetUniformLocation(skyProgram, "bodySize");
        skySunColorUniform = glGetUniformLocation(skyProgram, "sunColor");
        skyMoonColorUniform = glGetUniformLocation(skyProgram, "moonColor");
        skySunVisibleUniform = glGetUniformLocation(skyProgram, "sunVisible");
        skyMoonVisibleUniform = glGetUniformLocation(skyProgram, "moonVisible");
        skyCameraPositionUniform = glGetUniformLocation(skyProgram, "cameraPosition");
        skyCameraForwardUniform = glGetUniformLocation(skyProgram, "cameraForward");
        skyCameraRightUniform = glGetUniformLocation(skyProgram, "cameraRight");
        skyCameraUpUniform = glGetUniformLocation(skyProgram, "cameraUp");
        skyFocalUniform = glGetUniformLocation(skyProgram, "cameraFocal");
        skyCloudTimeUniform = glGetUniformLocation(skyProgram, "cloudTime");
        skyCloudRangeUniform = glGetUniformLocation(skyProgram, "cloudRange");
        skyCloudLightUniform = glGetUniformLocation(skyProgram, "cloudLight");
        skyCloudsVisibleUniform = glGetUniformLocation(skyProgram, "cloudsVisible");
        skyRingWorldUniform = glGetUniformLocation(skyProgram, "ringWorld");

        // The dynamic VAO/VBO pairs share the world attribute layout, so the same world program
        // draws them.
        dynamicOpaqueVao = glGenVertexArrays();
        dynamicOpaqueVbo = glGenBuffers();
        configureWorldVertexArray(dynamicOpaqueVao, dynamicOpaqueVbo);

        dynamicTranslucentVao = glGenVertexArrays();
        dynamicTranslucentVbo = glGenBuffers();
        configureWorldVertexArray(dynamicTranslucentVao, dynamicTranslucentVbo);

        particleVao = glGenVertexArrays();
        particleVbo = glGenBuffers();
        configureParticleVertexArray();

        screenVao = glGenVertexArrays();
        screenVbo = glGenBuffers();
        glBindVertexArray(screenVao);
        glBindBuffer(GL_ARRAY_BUFFER, screenVbo);
        // Triangle strip of four corners, each as clip x, y followed by texture u, v. The v
        // coordinate is flipped, so the bottom of the screen (y = -1) samples v = 1. Texture row
        // 0, the top row of a BufferedImage or player buffer, therefore appears at the top of the
        // screen.
        glBufferData(GL_ARRAY_BUFFER, new float[]{
                -1f, -1f, 0f, 1f,
                1f, -1f, 1f, 1f,
                -1f, 1f, 0f, 0f,
                1f, 1f, 1f, 0f
        }, GL_STATIC_DRAW);
        glEnableVertexAttribArray(0);
        // Attribute 0 reads the first two floats of each 16-byte vertex, and attribute 1 reads the
        // next two starting at byte 8.
        glVertexAttribPointer(0, 2, GL_FLOAT, false, 4 * Float.BYTES, 0L);
        glEnableVertexAttribArray(1);
        glVertexAttribPointer(1, 2, GL_FLOAT, false, 4 * Float.BYTES, 2L * Float.BYTES);
        glBindVertexArray(0);

        // If the driver's maximum texture size is below 256 pixels, fewer than 16 * 16 = 256 slots
        // fit. For example, 128 gives 8 columns and 64 slots, and construction throws.
        atlasSize = Math.min(2048, glGetInteger(GL_MAX_TEXTURE_SIZE));
        atlasColumns = atlasSize / TILE_SIZE;
        atlasCapacity = atlasColumns * atlasColumns;
        if (atlasCapacity < 256) {
            throw new IllegalStateException("OpenGL texture size is too small for Voxel 2.");
        }
        // resetAtlasTexture binds atlasTexture, so it must run after this assignment.
        atlasTexture = createTexture(GL_NEAREST);
        resetAtlasTexture();
        playerTexture = createTexture(GL_NEAREST);
        playerDepthTexture = createTexture(GL_NEAREST);
        // The overlay uses linear filtering because its texture is stretched over whatever
        // framebuffer size is current. The pixel-art textures use nearest filtering.
        overlayTexture = createTexture(GL_LINEAR);
        // Native memory, released only in close.
        tileUploadBuffer = memAlloc(TILE_SIZE * TILE_SIZE * Integer.BYTES);
    }

    /**
     * Joins the driver's vendor, renderer and version strings; needs a current context.
     */
    public String deviceDescription() {
        return glGetString(GL_VENDOR) + " " + glGetString(GL_RENDERER)
                + " / OpenGL " + glGetString(GL_VERSION);
    }

    /**
     * Uploads run before draws, and their order matters. ensureTextureDimensions must precede
     * uploadPlayerIfNeeded because reallocating resets the player upload state.
     * ensureAtlasCapacity must precede synchronizeChunkBuffers because a reset drops every chunk
     * buffer, and each must then be rebuilt against fresh atlas slots.
     */
    public void render(
            VoxelRenderer.GpuFrame frame,
            BufferedImage overlay,
            int framebufferWidth,
            int framebufferHeight
    ) {
        glViewport(0, 0, framebufferWidth, framebufferHeight);
        // Clear color, visible only where no frame is drawn, since the sky pass covers the whole
        // viewport.
        glClearColor(0.020f, 0.030f, 0.040f, 1f);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

        // With a null frame only the overlay is drawn over the cleared screen.
        if (frame != null) {
            ensureTextureDimensions(frame.width(), frame.height());
            ensureAtlasCapacity(frame);
            synchronizeChunkBuffers(frame.chunks());
            uploadDynamicMesh(frame.dynamicMesh());
            uploadPlayerIfNeeded(frame);
            uploadParticles(frame);

            // Sky first, without depth; then opaque geometry writing depth; then the player, which
            // writes its own depth; then particles and translucent faces, which test depth but do
            // not write it; then the screen-space tint.
            drawSky(frame);
            configureWorldProgram(frame);
            drawOpaqueWorld(frame.chunks());
            drawPlayer(frame, framebufferWidth, framebufferHeight);
            drawParticles(frame);
            drawTranslucentWorld(frame.chunks());
            if (frame.underwater()) {
                drawTint();
            }
        }
        drawOverlay(overlay);
    }

    /**
     * Gathers the distinct texture arrays (by identity) used by all visible chunks and the dynamic
     * mesh, and counts those without a slot. If they fit after nextAtlasTile, nothing changes.
     * Otherwise the atlas and all chunk buffers are discarded, so only visible textures are
     * reassigned from slot 0. For example, with 16384 slots, nextAtlasTile at 16380 and 10
     * missing, 16390 exceeds the capacity and the reset happens.
     */
    private void ensureAtlasCapacity(VoxelRenderer.GpuFrame frame) {
        Set<int[]> textures = Collections.newSetFromMap(new IdentityHashMap<>());
        for (VoxelRenderer.GpuChunkData chunk : frame.chunks()) {
            collectTextures(textures, chunk.mesh());
        }
        collectTextures(textures, frame.dynamicMesh());

        int missing = 0;
        for (int[] texture : textures) {
            if (!atlasTiles.containsKey(texture)) {
                missing++;
            }
        }
        // The distinct set can exceed the atlas even after a reset, so this is the only case that
        // cannot be recovered and it throws.
        if (textures.size() > atlasCapacity) {
            throw new IllegalStateException("Visible world textures exceed the GPU atlas capacity.");
        }
        if (nextAtlasTile + missing <= atlasCapacity) {
            return;
        }
        // Clearing the chunk buffers matters: their vertices carry old slot coordinates that would
        // point at the wrong tiles once slots are reassigned.
        atlasTiles.clear();
        nextAtlasTile = 0;
        resetAtlasTexture();
        clearChunkBuffers();
    }

    private static void collectTextures(
            Set<int[]> textures,
            VoxelRenderer.GpuMeshData mesh
    ) {
        Collections.addAll(textures, mesh.opaqueTextures());
        Collections.addAll(textures, mesh.translucentTextures());
    }

    /**
     * Creates an empty buffer for each unseen chunk position. A fresh buffer's revision is
     * Long.MIN_VALUE, so it is uploaded straight away, as is any buffer whose revision differs
     * from the chunk's. Each get or put also marks the chunk as recently used.
     */
    private void synchronizeChunkBuffers(List<VoxelRenderer.GpuChunkData> chunks) {
        for (VoxelRenderer.GpuChunkData chunk : chunks) {
            GpuChunkBuffer buffer = chunkBuffers.get(chunk.position());
            if (buffer == null) {
                buffer = new GpuChunkBuffer();
                chunkBuffers.put(chunk.position(), buffer);
            }
            if (buffer.revision != chunk.revision()) {
                uploadChunk(buffer, chunk);
            }
        }

        // Evicts from the head of the access-ordered map, the chunks touched longest ago. If one
        // frame lists more than MAX_CACHED_CHUNKS chunks, the earliest listed ones are evicted
        // again here, and the draw loops skip them because their lookup returns null.
        while (chunkBuffers.size() > MAX_CACHED_CHUNKS) {
            Map.Entry<ChunkPos, GpuChunkBuffer> eldest = chunkBuffers.entrySet().iterator().next();
            deleteChunkBuffer(eldest.getValue());
            chunkBuffers.remove(eldest.getKey());
        }
    }

    /**
     * The four GL objects are created together on first upload, so opaqueVao == 0 means none exist
     * yet; generated names are never 0.
     */
    private void uploadChunk(GpuChunkBuffer buffer, VoxelRenderer.GpuChunkData chunk) {
        if (buffer.opaqueVao == 0) {
            buffer.opaqueVao = glGenVertexArrays();
            buffer.opaqueVbo = glGenBuffers();
            configureWorldVertexArray(buffer.opaqueVao, buffer.opaqueVbo);
            buffer.translucentVao = glGenVertexArrays();
            buffer.translucentVbo = glGenBuffers();
            configureWorldVertexArray(buffer.translucentVao, buffer.translucentVbo);
        }
        buffer.opaqueVertexCount = uploadMeshPart(
                buffer.opaqueVbo,
                chunk.mesh().opaqueVertices(),
                chunk.mesh().opaqueTextures(),
                GL_STATIC_DRAW
        );
        buffer.translucentVertexCount = uploadMeshPart(
                buffer.translucentVbo,
                chunk.mesh().translucentVertices(),
                chunk.mesh().translucentTextures(),
                GL_STATIC_DRAW
        );
        // The revision is recorded only after both parts upload. If uploadMeshPart throws, the old
        // revision stays and the next frame retries.
        buffer.revision = chunk.revision();
    }

    /**
     * Runs every frame, whether or not the dynamic mesh changed, replacing both buffers' contents.
     */
    private void uploadDynamicMesh(VoxelRenderer.GpuMeshData mesh) {
        dynamicOpaqueVertexCount = uploadMeshPart(
                dynamicOpaqueVbo,
                mesh.opaqueVertices(),
                mesh.opaqueTextures(),
                GL_DYNAMIC_DRAW
        );
        dynamicTranslucentVertexCount = uploadMeshPart(
                dynamicTranslucentVbo,
                mesh.translucentVertices(),
                mesh.translucentTextures(),
                GL_DYNAMIC_DRAW
        );
    }

    /**
     * Expands a part of a mesh into the 10-float GPU layout. There is one texture per triangle, so
     * the texture count times 3 must equal the vertex count. For example, 48 floats give 6
     * vertices, which need 2 textures. Floats past the last whole vertex are dropped by the
     * integer division.
     */
    private int uploadMeshPart(
            int vbo,
            float[] source,
            int[][] textures,
            int usage
    ) {
        int vertexCount = source.length / SOURCE_VERTEX_FLOATS;
        // An empty part returns 0 without touching the VBO. Its old contents stay, but a count of
        // 0 stops the draw loops from using them.
        if (vertexCount == 0) {
            return 0;
        }
        if (textures.length * 3 != vertexCount) {
            throw new IllegalStateException("GPU mesh texture and vertex counts do not match.");
        }
        FloatBuffer vertices = memAllocFloat(vertexCount * WORLD_VERTEX_FLOATS);
        try {
            for (int triangle = 0; triangle < textures.length; triangle++) {
                // Looking up the slot may upload the tile into the atlas, so all three vertices of
                // a triangle share one tile. For example, slot 130 with 128 columns gives column
                // 2, row 1.
                int tile = atlasTile(textures[triangle]);
                float tileX = tile % atlasColumns;
                float tileY = tile / atlasColumns;
                for (int vertex = 0; vertex < 3; vertex++) {
                    int sourceOffset = (triangle * 3 + vertex) * SOURCE_VERTEX_FLOATS;
                    vertices.put(source[sourceOffset]);
                    vertices.put(source[sourceOffset + 1]);
                    vertices.put(source[sourceOffset + 2]);
                    vertices.put(source[sourceOffset + 3]);
                    vertices.put(source[sourceOffset + 4]);
                    vertices.put(tileX);
                    vertices.put(tileY);
                    vertices.put(source[sourceOffset + 5]);
                    vertices.put(source[sourceOffset + 6]);
                    vertices.put(source[sourceOffset + 7]);
                }
            }
            vertices.flip();
            glBindBuffer(GL_ARRAY_BUFFER, vbo);
            // glBufferData replaces the whole store at the new size.
            glBufferData(GL_ARRAY_BUFFER, vertices, usage);
        } finally {
            // Frees the native staging buffer even if an exception left it half filled.
            memFree(vertices);
        }
        return vertexCount;
    }

    /**
     * Returns the existing slot for this array instance, or claims the next one and copies the
     * pixels into that 16x16 cell. The capacity check is done beforehand by ensureAtlasCapacity,
     * which is why render calls that first.
     */
    private int atlasTile(int[] pixels) {
        Integer existing = atlasTiles.get(pixels);
        if (existing != null) {
            return existing;
        }
        int tile = nextAtlasTile++;
        atlasTiles.put(pixels, tile);

        tileUploadBuffer.clear();
        // Converts each packed 0xAARRGGBB int into R, G, B, A bytes for GL_RGBA. For example,
        // 0x80FF2010 becomes FF, 20, 10, 80. The unsigned shift keeps alpha in range.
        for (int pixel : pixels) {
            tileUploadBuffer.put((byte) ((pixel >> 16) & 0xff));
            tileUploadBuffer.put((byte) ((pixel >> 8) & 0xff));
            tileUploadBuffer.put((byte) (pixel & 0xff));
            tileUploadBuffer.put((byte) (pixel >>> 24));
        }
        tileUploadBuffer.flip();

        glBindTexture(GL_TEXTURE_2D, atlasTexture);
        // The slot's pixel offset is its column and row times 16. For example, slot 130 with 128
        // columns lands at x 32, y 16.
        glTexSubImage2D(
                GL_TEXTURE_2D,
                0,
                (tile % atlasColumns) * TILE_SIZE,
                (tile / atlasColumns) * TILE_SIZE,
                TILE_SIZE,
                TILE_SIZE,
                GL_RGBA,
                GL_UNSIGNED_BYTE,
                tileUploadBuffer
        );
        return tile;
    }

    /**
     * Passing null reallocates storage without data, so every earlier tile is gone. Callers must
     * clear atlasTiles and nextAtlasTile along with it.
     */
    private void resetAtlasTexture() {
        glBindTexture(GL_TEXTURE_2D, atlasTexture);
        glTexImage2D(
                GL_TEXTURE_2D,
                0,
                GL_RGBA8,
                atlasSize,
                atlasSize,
                0,
                GL_RGBA,
                GL_UNSIGNED_BYTE,
                (ByteBuffer) null
        );
    }

    /**
     * Fills the screen with the sky, sun, moon and clouds. Depth test and depth writes are off, so
     * world geometry drawn afterwards always covers it. Blending is off because the shader writes
     * alpha 1.
     */
    private void drawSky(VoxelRenderer.GpuFrame frame) {
        glDisable(GL_DEPTH_TEST);
        glDepthMask(false);
        glDisable(GL_BLEND);
        glUseProgram(skyProgram);
        setColorUniform(skyTopUniform, frame.skyTopColor());
        setColorUniform(skyHorizonUniform, frame.horizonColor());
        glUniform2f(skyViewportUniform, frame.width(), frame.height());

        // dayPhase 0 puts the sun direction at (1, 0, 0) on the horizon and 0.25 puts it straight
        // up. The moon always takes the opposite direction.
        double angle = frame.dayPhase() * Math.PI * 2.0;
        CelestialProjection sun = projectDirection(
                frame,
                Math.cos(angle),
                Math.sin(angle),
                0.0
        );
        CelestialProjection moon = projectDirection(
                frame,
                -Math.cos(angle),
                -Math.sin(angle),
                0.0
        );
        glUniform2f(skySunCenterUniform, sun.x, sun.y);
        glUniform2f(skyMoonCenterUniform, moon.x, moon.y);
        // The body size follows the frame height, clamped to 28..64 pixels. For example, height
        // 480 gives 40, 240 gives 20 which is raised to 28, and 1080 gives 90 which is lowered to
        // 64.
        glUniform1f(skyBodySizeUniform, Math.max(28f, Math.min(64f, frame.height() / 12f)));
        setColorUniform(skySunColorUniform, frame.sunColor());
        setColorUniform(skyMoonColorUniform, frame.moonColor());
        // In ring-world mode the sun and moon are never drawn, whatever their projection says.
        glUniform1i(skySunVisibleUniform, !frame.ringWorld() && sun.visible ? 1 : 0);
        glUniform1i(skyMoonVisibleUniform, !frame.ringWorld() && moon.visible ? 1 : 0);
        glUniform3f(
                skyCameraPositionUniform,
                (float) frame.eyeX(),
                (float) frame.eyeY(),
                (float) frame.eyeZ()
        );
        glUniform3f(
                skyCameraForwardUniform,
                (float) frame.forwardX(),
                (float) frame.forwardY(),
                (float) frame.forwardZ()
        );
        // The right vector's vertical component is sent as 0, matching applyCameraUniforms and
        // projectDirection.
        glUniform3f(
                skyCameraRightUniform,
                (float) frame.rightX(),
                0.0f,
                (float) frame.rightZ()
        );
        glUniform3f(
                skyCameraUpUniform,
                (float) frame.upX(),
                (float) frame.upY(),
                (float) frame.upZ()
        );
        glUniform1f(skyFocalUniform, (float) frame.focal());
        // Cloud time wraps every 600 seconds (600 * 10^9 ns), keeping the seconds value small
        // enough for float precision in the shader.
        glUniform1f(
                skyCloudTimeUniform,
                (float) ((frame.animationNanos() % 600_000_000_000L) / 1_000_000_000.0)
        );
        // Cloud range is five times the fog distance, clamped to 480..1200. For example, a fog
        // distance of 160 gives 800.
        glUniform1f(
                skyCloudRangeUniform,
                (float) Math.min(1_200.0, Math.max(480.0, frame.fogDistance() * 5.0))
        );
        // Maps ambient light from 0.065..0.4 onto 0..1. For example, 0.2325 gives (0.2325 - 0.065)
        // / 0.335 = 0.5.
        glUniform1f(
                skyCloudLightUniform,
                (float) Math.max(0.0, Math.min(1.0, (frame.ambientLight() - 0.065) / 0.335))
        );
        glUniform1i(skyCloudsVisibleUniform, !frame.underwater() && !frame.ringWorld() ? 1 : 0);
        glUniform1i(skyRingWorldUniform, frame.ringWorld() ? 1 : 0);

        glBindVertexArray(screenVao);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        glBindVertexArray(0);
    }

    /**
     * Projects a world direction onto screen pixels, with the origin at the top-left, using the
     * camera basis and focal length. The result should match the ray the sky shader casts for the
     * same pixel.
     */
    private static CelestialProjection projectDirection(
            VoxelRenderer.GpuFrame frame,
            double directionX,
            double directionY,
            double directionZ
    ) {
        // The right vector's Y term is left out, which treats the camera's right axis as
        // horizontal.
        double cameraX = directionX * frame.rightX() + directionZ * frame.rightZ();
        double cameraY = directionX * frame.upX()
                + directionY * frame.upY()
                + directionZ * frame.upZ();
        double depth = directionX * frame.forwardX()
                + directionY * frame.forwardY()
                + directionZ * frame.forwardZ();
        // Directions behind the camera, or more than slightly below the horizon, are placed far
        // off-screen and marked invisible.
        if (depth <= 0.001 || directionY < -0.08) {
            return new CelestialProjection(-10_000f, -10_000f, false);
        }
        // Perspective divide by depth. Screen y is subtracted because pixel rows grow downward.
        // For example, width 800, focal 400, cameraX 0.1 and depth 0.5 give x = 400 + 80 = 480.
        float x = (float) (frame.width() * 0.5 + cameraX * frame.focal() / depth);
        float y = (float) (frame.height() * 0.5 - cameraY * frame.focal() / depth);
        // A 128-pixel margin keeps a body that is only partly on screen visible.
        boolean visible = x > -128f
                && x < frame.width() + 128f
                && y > -128f
                && y < frame.height() + 128f;
        return new CelestialProjection(x, y, visible);
    }

    /**
     * Sets all per-frame world-program uniforms and binds the atlas to unit 0. Uniform values stay
     * with the program object, so drawTranslucentWorld only needs to rebind the program and
     * texture.
     */
    private void configureWorldProgram(VoxelRenderer.GpuFrame frame) {
        glUseProgram(worldProgram);
        applyCameraUniforms(worldUniforms.camera, frame);
        // Sent as a float because the fragment shader divides texel coordinates by it.
        glUniform1f(worldAtlasSizeUniform, atlasSize);
        glUniform1f(worldAmbientUniform, (float) frame.ambientLight());
        glUniform1f(worldDirectUniform, (float) frame.directSunlight());
        setColorUniform(worldSkyTopUniform, frame.skyTopColor());
        setColorUniform(worldHorizonUniform, frame.horizonColor());
        glUniform1f(worldFogDistanceUniform, (float) frame.fogDistance());
        glUniform1i(worldUnderwaterUniform, frame.underwater() ? 1 : 0);
        glUniform1f(worldAnimationTimeUniform, (float) (frame.animationNanos() / 1_000_000_000.0));
        // Headlights beyond MAX_HEADLIGHTS are ignored. For example, 10 headlights upload only the
        // first 8.
        int headlightCount = Math.min(MAX_HEADLIGHTS, frame.headlights().size());
        glUniform1i(worldHeadlightCountUniform, headlightCount);
        for (int index = 0; index < headlightCount; index++) {
            VoxelRenderer.GpuHeadlight headlight = frame.headlights().get(index);
            glUniform3f(
                    worldHeadlightPositionUniforms[index],
                    (float) headlight.x(),
                    (float) headlight.y(),
                    (float) headlight.z()
            );
            glUniform3f(
                    worldHeadlightDirectionUniforms[index],
                    (float) headlight.directionX(),
                    (float) headlight.directionY(),
                    (float) headlight.directionZ()
            );
        }
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, atlasTexture);
        glUniform1i(worldTextureUniform, 0);
    }

    /**
     * Draws with depth writes on and blending off. The list order is the frame's, and the dynamic
     * mesh is drawn after all chunks.
     */
    private void drawOpaqueWorld(List<VoxelRenderer.GpuChunkData> chunks) {
        glEnable(GL_DEPTH_TEST);
        glDepthMask(true);
        glDisable(GL_BLEND);

        for (VoxelRenderer.GpuChunkData chunk : chunks) {
            GpuChunkBuffer buffer = chunkBuffers.get(chunk.position());
            // Skips chunks evicted from the cache or without opaque faces.
            if (buffer == null || buffer.opaqueVertexCount == 0) {
                continue;
            }
            glBindVertexArray(buffer.opaqueVao);
            glDrawArrays(GL_TRIANGLES, 0, buffer.opaqueVertexCount);
        }
        if (dynamicOpaqueVertexCount > 0) {
            glBindVertexArray(dynamicOpaqueVao);
            glDrawArrays(GL_TRIANGLES, 0, dynamicOpaqueVertexCount);
        }
        glBindVertexArray(0);
    }

    /**
     * Translucent faces test against the opaque depth but do not write it, so overlapping
     * translucent faces do not hide one another. Chunks are walked in reverse list order, and the
     * dynamic translucent part comes last.
     */
    private void drawTranslucentWorld(List<VoxelRenderer.GpuChunkData> chunks) {
        glEnable(GL_DEPTH_TEST);
        glDepthMask(false);
        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        // The program and atlas are rebound because drawPlayer and drawParticles switched both,
        // and drawPlayer also used texture unit 1.
        glUseProgram(worldProgram);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, atlasTexture);
        glUniform1i(worldTextureUniform, 0);

        for (int index = chunks.size() - 1; index >= 0; index--) {
            GpuChunkBuffer buffer = chunkBuffers.get(chunks.get(index).position());
            if (buffer == null || buffer.translucentVertexCount == 0) {
                continue;
            }
            glBindVertexArray(buffer.translucentVao);
            glDrawArrays(GL_TRIANGLES, 0, buffer.translucentVertexCount);
        }
        if (dynamicTranslucentVertexCount > 0) {
            glBindVertexArray(dynamicTranslucentVao);
            glDrawArrays(GL_TRIANGLES, 0, dynamicTranslucentVertexCount);
        }
        glBindVertexArray(0);
        // Depth writes are restored so the next glClear can clear the depth buffer.
        glDepthMask(true);
    }

    /**
     * Builds the point list for torches. A torch within 48 units and in front of the camera gets a
     * flame point. Within 32 units, and with particles enabled, it also gets two sparks and one
     * smoke puff. maximumPoints is the most that can be written: 4 per torch, or 1 with particles
     * off.
     */
    private void uploadParticles(VoxelRenderer.GpuFrame frame) {
        double time = frame.animationNanos() / 1_000_000_000.0;
        int maximumPoints = frame.torches().size() * (frame.particlesEnabled() ? 4 : 1);
        if (maximumPoints == 0) {
            particleCount = 0;
            return;
        }
        FloatBuffer particles = memAllocFloat(maximumPoints * PARTICLE_VERTEX_FLOATS);
        try {
            for (VoxelRenderer.GpuTorch torch : frame.torches()) {
                double dx = torch.x() - frame.eyeX();
                double dy = torch.y() - frame.eyeY();
                double dz = torch.z() - frame.eyeZ();
                double distanceSquared = dx * dx + dy * dy + dz * dz;
                // Distances are compared squared to avoid a square root.
                if (distanceSquared > 48.0 * 48.0) {
                    continue;
                }
                double cameraDepth = dx * frame.forwardX()
                        + dy * frame.forwardY()
                        + dz * frame.forwardZ();
                // 0.08 matches the near plane in the particle vertex shader, so points in front of
                // it are skipped.
                if (cameraDepth <= 0.08) {
                    continue;
                }
                // Two sine waves vary the flame size between 0.64 and 1.0 times 0.22. The seed
                // offsets each torch's phase.
                double flicker = 0.82
                        + 0.10 * Math.sin(time * 13.0 + torch.seed() * 31.0)
                        + 0.08 * Math.sin(time * 21.0 + torch.seed() * 59.0);
                appendParticle(
                        particles,
                        torch.x(),
                        torch.y(),
                        torch.z(),
                        0.22 * flicker,
                        0.0,
                        1.0,
                        torch.seed()
                );
                // The type value is 0 for flame, 1 for spark and 2 for smoke, matching the
                // fragment shader's thresholds of 0.5 and 1.5.
                if (!frame.particlesEnabled() || distanceSquared > 32.0 * 32.0) {
                    continue;
                }
                for (int particle = 0; particle < 2; particle++) {
                    // Each spark's phase runs 0..1 and repeats. As it grows, the spark rises
                    // 0.07..0.69 units, shrinks and fades. For example, phase 0.5 gives height
                    // +0.38, size 0.085 * 0.69 and alpha 0.5.
                    double phase = fract(time * (0.48 + particle * 0.08)
                            + torch.seed() * 4.31
                            + particle * 0.47);
                    double driftX = Math.sin(phase * 8.0 + torch.seed() * 17.0) * 0.09 * phase;
                    double driftZ = Math.cos(phase * 7.0 + torch.seed() * 23.0) * 0.09 * phase;
                    appendParticle(
                            particles,
                            torch.x() + driftX,
                            torch.y() + 0.07 + phase * 0.62,
                            torch.z() + driftZ,
                            0.085 * (1.0 - phase * 0.62),
                            1.0,
                            Math.max(0.0, 1.0 - phase),
                            torch.seed() + particle * 0.37
                    );
                }
                // Smoke cycles more slowly. It rises from 0.18 to 0.96 units, grows from 0.12 to
                // 0.19 and fades from alpha 0.42 to 0.
                double smokePhase = fract(time * 0.31 + torch.seed() * 3.17);
                appendParticle(
                        particles,
                        torch.x() + Math.sin(smokePhase * 7.0 + torch.seed()) * 0.07,
                        torch.y() + 0.18 + smokePhase * 0.78,
                        torch.z() + Math.cos(smokePhase * 6.0 + torch.seed()) * 0.07,
                        0.12 + smokePhase * 0.07,
                        2.0,
                        Math.max(0.0, 0.42 * (1.0 - smokePhase)),
                        torch.seed()
                );
            }
            particles.flip();
            // The count comes from what was actually written. Torches skipped by the distance or
            // depth tests leave the buffer partly filled.
            particleCount = particles.remaining() / PARTICLE_VERTEX_FLOATS;
            // With nothing written the VBO is left as it was; drawParticles then returns early
            // because particleCount is 0.
            if (particleCount > 0) {
                glBindBuffer(GL_ARRAY_BUFFER, particleVbo);
                glBufferData(GL_ARRAY_BUFFER, particles, GL_DYNAMIC_DRAW);
            }
        } finally {
            memFree(particles);
        }
    }

    /**
     * Writes the seven floats in the attribute order set by configureParticleVertexArray; each
     * call consumes PARTICLE_VERTEX_FLOATS of the buffer's capacity.
     */
    private static void appendParticle(
            FloatBuffer particles,
            double x,
            double y,
            double z,
            double size,
            double type,
            double alpha,
            double seed
    ) {
        particles.put((float) x);
        particles.put((float) y);
        particles.put((float) z);
        particles.put((float) size);
        particles.put((float) type);
        particles.put((float) alpha);
        particles.put((float) seed);
    }

    /**
     * Points are depth tested against the opaque world but write no depth. They blend using the
     * source-alpha function set elsewhere. Point size comes from the shader because
     * GL_PROGRAM_POINT_SIZE was enabled in the constructor.
     */
    private void drawParticles(VoxelRenderer.GpuFrame frame) {
        if (particleCount == 0) {
            return;
        }
        glEnable(GL_DEPTH_TEST);
        glDepthMask(false);
        glEnable(GL_BLEND);
        glUseProgram(particleProgram);
        applyCameraUniforms(particleCameraUniforms, frame);
        glUniform1f(particleTimeUniform, (float) (frame.animationNanos() / 1_000_000_000.0));
        glBindVertexArray(particleVao);
        glDrawArrays(GL_POINTS, 0, particleCount);
        glBindVertexArray(0);
        glDepthMask(true);
    }

    /**
     * Skips when the frame reports an empty player rectangle, or when the revision and frame size
     * match what was last sent. The first upload after a texture reallocation sends the whole
     * image. Later uploads send only the rectangle at playerUploadX/Y with the given width and
     * height.
     */
    private void uploadPlayerIfNeeded(VoxelRenderer.GpuFrame frame) {
        if (frame.playerUploadWidth() <= 0 || frame.playerUploadHeight() <= 0) {
            return;
        }
        if (uploadedPlayerRevision == frame.playerRevision()
                && uploadedPlayerWidth == frame.width()
                && uploadedPlayerHeight == frame.height()) {
            return;
        }
        if (!playerTexturesInitialized) {
            // Full uploads use the frame size, which equals the texture size because render called
            // ensureTextureDimensions with the same values.
            uploadIntPixels(playerTexture, frame.playerPixels(), frame.width(), frame.height());
            uploadFloatPixels(playerDepthTexture, frame.playerDepthPixels(), frame.width(), frame.height());
            playerTexturesInitialized = true;
        } else {
            uploadIntPixelsRegion(
                    playerTexture,
                    frame.playerPixels(),
                    frame.width(),
                    frame.playerUploadX(),
                    frame.playerUploadY(),
                    frame.playerUploadWidth(),
                    frame.playerUploadHeight()
            );
            uploadFloatPixelsRegion(
                    playerDepthTexture,
                    frame.playerDepthPixels(),
                    frame.width(),
                    frame.playerUploadX(),
                    frame.playerUploadY(),
                    frame.playerUploadWidth(),
                    frame.playerUploadHeight()
            );
        }
        uploadedPlayerRevision = frame.playerRevision();
        uploadedPlayerWidth = frame.width();
        uploadedPlayerHeight = frame.height();
    }

    /**
     * Composites the separately rendered player image over the world. Depth test and depth writes
     * are on, and the player shader writes each pixel's depth from the depth texture, so world
     * geometry and the player hide each other correctly. A scissor limits the quad to the player
     * rectangle.
     */
    private void drawPlayer(
            VoxelRenderer.GpuFrame frame,
            int framebufferWidth,
            int framebufferHeight
    ) {
        if (!frame.playerVisible()) {
            return;
        }
        glEnable(GL_DEPTH_TEST);
        glDepthMask(true);
        glEnable(GL_BLEND);
        glUseProgram(playerProgram);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, playerTexture);
        glUniform1i(playerColorTextureUniform, 0);
        glActiveTexture(GL_TEXTURE1);
        glBindTexture(GL_TEXTURE_2D, playerDepthTexture);
        glUniform1i(playerDepthTextureUniform, 1);
        // Maps the rectangle from frame pixels (top-left origin) into framebuffer pixels
        // (bottom-left origin, as glScissor expects). For example, frame 640x360, framebuffer
        // 1280x720, rectangle x 100, y 50, w 40, h 80 gives a scissor at (200, 460) of size
        // 80x160. Rounding outward covers the edge pixels.
        double scaleX = framebufferWidth / (double) frame.width();
        double scaleY = framebufferHeight / (double) frame.height();
        int scissorX = (int) Math.floor(frame.playerUploadX() * scaleX);
        int scissorY = (int) Math.floor(
                (frame.height() - frame.playerUploadY() - frame.playerUploadHeight()) * scaleY
        );
        int scissorRight = (int) Math.ceil((frame.playerUploadX() + frame.playerUploadWidth()) * scaleX);
        int scissorTop = (int) Math.ceil((frame.height() - frame.playerUploadY()) * scaleY);
        glEnable(GL_SCISSOR_TEST);
        // Width and height are kept at least 1 pixel.
        glScissor(
                scissorX,
                scissorY,
                Math.max(1, scissorRight - scissorX),
                Math.max(1, scissorTop - scissorY)
        );
        glBindVertexArray(screenVao);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        glBindVertexArray(0);
        glDisable(GL_SCISSOR_TEST);
        // Unit 0 is made active again so later texture binds do not change unit 1.
        glActiveTexture(GL_TEXTURE0);
    }

    /**
     * Blends a constant color over the whole scene, with no depth involvement.
     */
    private void drawTint() {
        glDisable(GL_DEPTH_TEST);
        glDepthMask(false);
        glEnable(GL_BLEND);
        glUseProgram(tintedScreenProgram);
        setColorUniform(tintColorUniform, UNDERWATER_TINT);
        glUniform1f(tintAlphaUniform, UNDERWATER_ALPHA);
        glBindVertexArray(screenVao);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        glBindVertexArray(0);
        // Restored because glClear honours the depth mask.
        glDepthMask(true);
    }

    /**
     * Uploads the overlay image each time it is non-null, then blends it over everything. Its
     * raster must be backed by a DataBufferInt of packed ARGB ints; MemoryUtil buffers use native
     * byte order, so on little-endian hardware each int reads as B, G, R, A bytes, which is why
     * the upload uses GL_BGRA.
     */
    private void drawOverlay(BufferedImage overlay) {
        if (overlay == null) {
            return;
        }
        // A size different from the frame's reallocates the player textures too, and forces a full
        // player upload on the next frame.
        ensureTextureDimensions(overlay.getWidth(), overlay.getHeight());
        int[] pixels = ((DataBufferInt) overlay.getRaster().getDataBuffer()).getData();
        uploadIntPixels(overlayTexture, pixels, overlay.getWidth(), overlay.getHeight());
        glDisable(GL_DEPTH_TEST);
        glDepthMask(false);
        glEnable(GL_BLEND);
        // screenDepth 1 maps to clip z 1. forceOpaque false lets the shader discard nearly
        // transparent pixels, and the rest blend by alpha.
        drawScreenTexture(overlayTexture, 1f, false);
        glDepthMask(true);
    }

    /**
     * Draws a texture over the full screen with the plain screen program. screenDepth in 0..1
     * becomes clip z through depth * 2 - 1.
     */
    private void drawScreenTexture(int texture, float screenDepth, boolean forceOpaque) {
        glUseProgram(screenProgram);
        glUniform1f(screenDepthUniform, screenDepth);
        glUniform1i(screenForceOpaqueUniform, forceOpaque ? 1 : 0);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, texture);
        glUniform1i(screenTextureUniform, 0);
        glBindVertexArray(screenVao);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        glBindVertexArray(0);
    }

    /**
     * Reallocates the player color, player depth and overlay textures and both staging buffers
     * when the size changes. It also clears the player upload state, because the new storage is
     * empty.
     */
    private void ensureTextureDimensions(int width, int height) {
        if (textureWidth == width && textureHeight == height) {
            return;
        }
        textureWidth = width;
        textureHeight = height;
        allocateScreenTexture(playerTexture, width, height);
        allocateDepthTexture(playerDepthTexture, width, height);
        allocateScreenTexture(overlayTexture, width, height);
        if (pixelUploadBuffer != null) {
            memFree(pixelUploadBuffer);
        }
        // Frees the old native buffers before replacing them, so the previous sizes are not
        // leaked.
        pixelUploadBuffer = memAllocInt(width * height);
        if (playerDepthUploadBuffer != null) {
            memFree(playerDepthUploadBuffer);
        }
        playerDepthUploadBuffer = memAllocFloat(width * height);
        uploadedPlayerRevision = Long.MIN_VALUE;
        playerTexturesInitialized = false;
    }

    /**
     * Copies the first width * height ints, so pixels must hold at least that many, and uploads
     * them over the whole texture.
     */
    private void uploadIntPixels(int texture, int[] pixels, int width, int height) {
        pixelUploadBuffer.clear();
        pixelUploadBuffer.put(pixels, 0, width * height);
        pixelUploadBuffer.flip();
        glBindTexture(GL_TEXTURE_2D, texture);
        glTexSubImage2D(
                GL_TEXTURE_2D,
                0,
                0,
                0,
                width,
                height,
                GL_BGRA,
                GL_UNSIGNED_BYTE,
                pixelUploadBuffer
        );
    }

    private void uploadFloatPixels(int texture, float[] pixels, int width, int height) {
        playerDepthUploadBuffer.clear();
        playerDepthUploadBuffer.put(pixels, 0, width * height);
        playerDepthUploadBuffer.flip();
        glBindTexture(GL_TEXTURE_2D, texture);
        glTexSubImage2D(
                GL_TEXTURE_2D,
                0,
                0,
                0,
                width,
                height,
                GL_RED,
                GL_FLOAT,
                playerDepthUploadBuffer
        );
    }

    /**
     * Gathers a sub-rectangle of a full-width image into packed rows, then uploads it at the same
     * position in the texture. For example, sourceWidth 640, x 100, y 50 starts row 0 at index 50
     * * 640 + 100 = 32100. Texture row 0 holds image row 0, so no vertical flip is needed.
     */
    private void uploadIntPixelsRegion(
            int texture,
            int[] pixels,
            int sourceWidth,
            int x,
            int y,
            int width,
            int height
    ) {
        pixelUploadBuffer.clear();
        for (int row = 0; row < height; row++) {
            pixelUploadBuffer.put(pixels, (y + row) * sourceWidth + x, width);
        }
        pixelUploadBuffer.flip();
        glBindTexture(GL_TEXTURE_2D, texture);
        glTexSubImage2D(
                GL_TEXTURE_2D,
                0,
                x,
                y,
                width,
                height,
                GL_BGRA,
                GL_UNSIGNED_BYTE,
                pixelUploadBuffer
        );
    }

    /**
     * Same row gathering as uploadIntPixelsRegion, for the single-channel float depth image.
     */
    private void uploadFloatPixelsRegion(
            int texture,
            float[] pixels,
            int sourceWidth,
            int x,
            int y,
            int width,
            int height
    ) {
        playerDepthUploadBuffer.clear();
        for (int row = 0; row < height; row++) {
            playerDepthUploadBuffer.put(pixels, (y + row) * sourceWidth + x, width);
        }
        playerDepthUploadBuffer.flip();
        glBindTexture(GL_TEXTURE_2D, texture);
        glTexSubImage2D(
                GL_TEXTURE_2D,
                0,
                x,
                y,
                width,
                height,
                GL_RED,
                GL_FLOAT,
                playerDepthUploadBuffer
        );
    }

    /**
     * Sets camera uniforms on the program currently in use, so callers must call glUseProgram
     * first. The far plane is 2.2 times the fog distance, at least 128. For example, fog distance
     * 100 gives 220, and 40 gives 128.
     */
    private static void applyCameraUniforms(
            CameraUniforms uniforms,
            VoxelRenderer.GpuFrame frame
    ) {
        glUniform3f(uniforms.eye, (float) frame.eyeX(), (float) frame.eyeY(), (float) frame.eyeZ());
        glUniform3f(
                uniforms.forward,
                (float) frame.forwardX(),
                (float) frame.forwardY(),
                (float) frame.forwardZ()
        );
        glUniform3f(uniforms.right, (float) frame.rightX(), 0f, (float) frame.rightZ());
        glUniform3f(uniforms.up, (float) frame.upX(), (float) frame.upY(), (float) frame.upZ());
        glUniform2f(uniforms.viewport, frame.width(), frame.height());
        glUniform1f(uniforms.focal, (float) frame.focal());
        glUniform1f(uniforms.farPlane, (float) Math.max(128.0, frame.fogDistance() * 2.2));
    }

    private static WorldUniforms worldUniforms(int program) {
        return new WorldUniforms(cameraUniforms(program));
    }

    /**
     * The world and particle vertex shaders declare these same names, so one lookup routine serves
     * both.
     */
    private static CameraUniforms cameraUniforms(int program) {
        return new CameraUniforms(
                glGetUniformLocation(program, "cameraEye"),
                glGetUniformLocation(program, "cameraForward"),
                glGetUniformLocation(program, "cameraRight"),
                glGetUniformLocation(program, "cameraUp"),
                glGetUniformLocation(program, "viewportSize"),
                glGetUniformLocation(program, "focalLength"),
                glGetUniformLocation(program, "farPlane")
        );
    }

    /**
     * Splits 0xRRGGBB into channels in 0..1 and ignores the top byte. For example, 0xFF8000 gives
     * (1.0, 0.502, 0.0).
     */
    private static void setColorUniform(int location, int color) {
        glUniform3f(
                location,
                ((color >> 16) & 0xff) / 255f,
                ((color >> 8) & 0xff) / 255f,
                (color & 0xff) / 255f
        );
    }

    /**
     * Uses floor, so negative inputs also land in [0, 1). For example, -0.25 gives 0.75.
     */
    private static double fract(double value) {
        return value - Math.floor(value);
    }

    /**
     * Clamping at the edges keeps full-screen and atlas samples from wrapping to the opposite
     * edge. The new texture is left bound.
     */
    private static int createTexture(int filtering) {
        int texture = glGenTextures();
        glBindTexture(GL_TEXTURE_2D, texture);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, filtering);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, filtering);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        return texture;
    }

    /**
     * Allocates RGBA8 storage with undefined contents. Contents are filled later by uploads.
     */
    private static void allocateScreenTexture(int texture, int width, int height) {
        glBindTexture(GL_TEXTURE_2D, texture);
        glTexImage2D(
                GL_TEXTURE_2D,
                0,
                GL_RGBA8,
                width,
                height,
                0,
                GL_RGBA,
                GL_UNSIGNED_BYTE,
                (ByteBuffer) null
        );
    }

    /**
     * Single-channel 32-bit float storage for the player's per-pixel depth.
     */
    private static void allocateDepthTexture(int texture, int width, int height) {
        glBindTexture(GL_TEXTURE_2D, texture);
        glTexImage2D(
                GL_TEXTURE_2D,
                0,
                GL_R32F,
                width,
                height,
                0,
                GL_RED,
                GL_FLOAT,
                (ByteBuffer) null
        );
    }

    /**
     * Attribute offsets 0, 3, 5 and 7 floats match the order uploadMeshPart writes and shader
     * locations 0 to 3. The VAO records this VBO at each glVertexAttribPointer call, so later
     * glBufferData calls on the same VBO need no reconfiguration.
     */
    private static void configureWorldVertexArray(int vao, int vbo) {
        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        glEnableVertexAttribArray(0);
        glVertexAttribPointer(0, 3, GL_FLOAT, false, WORLD_VERTEX_STRIDE, 0L);
        glEnableVertexAttribArray(1);
        glVertexAttribPointer(1, 2, GL_FLOAT, false, WORLD_VERTEX_STRIDE, 3L * Float.BYTES);
        glEnableVertexAttribArray(2);
        glVertexAttribPointer(2, 2, GL_FLOAT, false, WORLD_VERTEX_STRIDE, 5L * Float.BYTES);
        glEnableVertexAttribArray(3);
        glVertexAttribPointer(3, 3, GL_FLOAT, false, WORLD_VERTEX_STRIDE, 7L * Float.BYTES);
        glBindVertexArray(0);
    }

    /**
     * Locations 0 to 4 are position, size, type, alpha and seed, matching the particle vertex
     * shader.
     */
    private void configureParticleVertexArray() {
        glBindVertexArray(particleVao);
        glBindBuffer(GL_ARRAY_BUFFER, particleVbo);
        glEnableVertexAttribArray(0);
        glVertexAttribPointer(0, 3, GL_FLOAT, false, PARTICLE_VERTEX_STRIDE, 0L);
        glEnableVertexAttribArray(1);
        glVertexAttribPointer(1, 1, GL_FLOAT, false, PARTICLE_VERTEX_STRIDE, 3L * Float.BYTES);
        glEnableVertexAttribArray(2);
        glVertexAttribPointer(2, 1, GL_FLOAT, false, PARTICLE_VERTEX_STRIDE, 4L * Float.BYTES);
        glEnableVertexAttribArray(3);
        glVertexAttribPointer(3, 1, GL_FLOAT, false, PARTICLE_VERTEX_STRIDE, 5L * Float.BYTES);
        glEnableVertexAttribArray(4);
        glVertexAttribPointer(4, 1, GL_FLOAT, false, PARTICLE_VERTEX_STRIDE, 6L * Float.BYTES);
        glBindVertexArray(0);
    }

    /**
     * The shaders are deleted after linking; the linked program keeps what it needs. On a link
     * failure the program and both shaders are deleted before throwing with the link log.
     */
    private static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = compileShader(GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compileShader(GL_FRAGMENT_SHADER, fragmentSource);
        int program = glCreateProgram();
        glAttachShader(program, vertexShader);
        glAttachShader(program, fragmentShader);
        glLinkProgram(program);
        if (glGetProgrami(program, GL_LINK_STATUS) == GL_FALSE) {
            String log = glGetProgramInfoLog(program);
            glDeleteProgram(program);
            glDeleteShader(vertexShader);
            glDeleteShader(fragmentShader);
            throw new IllegalStateException("OpenGL shader link failed: " + log);
        }
        glDeleteShader(vertexShader);
        glDeleteShader(fragmentShader);
        return program;
    }

    /**
     * On compile failure the shader is deleted and the driver log is put into the exception.
     */
    private static int compileShader(int type, String source) {
        int shader = glCreateShader(type);
        glShaderSource(shader, source);
        glCompileShader(shader);
        if (glGetShaderi(shader, GL_COMPILE_STATUS) == GL_FALSE) {
            String log = glGetShaderInfoLog(shader);
            glDeleteShader(shader);
            throw new IllegalStateException("OpenGL shader compile failed: " + log);
        }
        return shader;
    }

    /**
     * Deletes the GL objects of every cached chunk and empties the map, so every chunk is uploaded
     * again from scratch.
     */
    private void clearChunkBuffers() {
        for (GpuChunkBuffer buffer : chunkBuffers.values()) {
            deleteChunkBuffer(buffer);
        }
        chunkBuffers.clear();
    }

    /**
     * The four objects are created together in uploadChunk, so a zero opaqueVao means there is
     * nothing to delete.
     */
    private static void deleteChunkBuffer(GpuChunkBuffer buffer) {
        if (buffer.opaqueVao == 0) {
            return;
        }
        glDeleteBuffers(buffer.opaqueVbo);
        glDeleteBuffers(buffer.translucentVbo);
        glDeleteVertexArrays(buffer.opaqueVao);
        glDeleteVertexArrays(buffer.translucentVao);
    }

    /**
     * Must run with the same context current. It frees native memory and deletes all chunk
     * buffers, textures, buffers, vertex arrays and programs.
     */
    @Override
    public void close() {
        clearChunkBuffers();
        if (pixelUploadBuffer != null) {
            memFree(pixelUploadBuffer);
            pixelUploadBuffer = null;
        }
        if (playerDepthUploadBuffer != null) {
            memFree(playerDepthUploadBuffer);
            playerDepthUploadBuffer = null;
        }
        memFree(tileUploadBuffer);

        glDeleteTextures(atlasTexture);
        glDeleteTextures(playerTexture);
        glDeleteTextures(playerDepthTexture);
        glDeleteTextures(overlayTexture);
        glDeleteBuffers(dynamicOpaqueVbo);
        glDeleteBuffers(dynamicTranslucentVbo);
        glDeleteBuffers(particleVbo);
        glDeleteBuffers(screenVbo);
        glDeleteVertexArrays(dynamicOpaqueVao);
        glDeleteVertexArrays(dynamicTranslucentVao);
        glDeleteVertexArrays(particleVao);
        glDeleteVertexArrays(screenVao);
        glDeleteProgram(worldProgram);
        glDeleteProgram(screenProgram);
        glDeleteProgram(playerProgram);
        glDeleteProgram(tintedScreenProgram);
        glDeleteProgram(skyProgram);
        glDeleteProgram(particleProgram);
    }

    private record WorldUniforms(
            CameraUniforms camera
    ) {
    }

    /**
     * Uniform locations shared by the camera projection code in the world and particle vertex
     * shaders.
     */
    private record CameraUniforms(
            int eye,
            int forward,
            int right,
            int up,
            int viewport,
            int focal,
            int farPlane
    ) {
    }

    /**
     * The GL object names and vertex counts for one chunk. A revision of Long.MIN_VALUE marks
     * "never uploaded", which forces the first upload.
     */
    private static final class GpuChunkBuffer {
        private int opaqueVao;
        private int opaqueVbo;
        private int translucentVao;
        private int translucentVbo;
        private int opaqueVertexCount;
        private int translucentVertexCount;
        private long revision = Long.MIN_VALUE;
    }

    /**
     * Screen pixel position, with a top-left origin, plus whether the body should be drawn.
     */
    private record CelestialProjection(
            float x,
            float y,
            boolean visible
    ) {
    }

    /**
     * Projects with the camera basis instead of matrices. Clip x is cameraX * focal / (width / 2)
     * with w = depth, so after the divide the screen position matches projectDirection's pixel
     * math. The z row is the standard OpenGL perspective mapping: depth 0.08 lands at -1 and the
     * far plane at +1. safeFar keeps far above near, so the divisions stay finite. Tile and light
     * levels are flat, so one vertex's values apply to the whole triangle.
     */
    private static final String WORLD_VERTEX_SHADER_SOURCE = """
            #version 330 core
            layout(location = 0) in vec3 worldPosition;
            layout(location = 1) in vec2 textureCoordinate;
            layout(location = 2) in vec2 atlasTile;
            layout(location = 3) in vec3 lightLevels;
            uniform vec3 cameraEye;
            uniform vec3 cameraForward;
            uniform vec3 cameraRight;
            uniform vec3 cameraUp;
            uniform vec2 viewportSize;
            uniform float focalLength;
            uniform float farPlane;
            out vec2 worldUv;
            flat out vec2 tile;
            flat out vec3 faceLightLevels;
            out vec3 fragmentWorldPosition;
            out float cameraDepth;
            void main() {
                vec3 relative = worldPosition - cameraEye;
                float cameraX = dot(relative, cameraRight);
                float cameraY = dot(relative, cameraUp);
                float depth = dot(relative, cameraForward);
                float nearPlane = 0.08;
                float safeFar = max(farPlane, nearPlane + 1.0);
                float depthA = (safeFar + nearPlane) / (safeFar - nearPlane);
                float depthB = -(2.0 * safeFar * nearPlane) / (safeFar - nearPlane);
                gl_Position = vec4(
                    cameraX * focalLength / (viewportSize.x * 0.5),
                    cameraY * focalLength / (viewportSize.y * 0.5),
                    depthA * depth + depthB,
                    depth
                );
                worldUv = textureCoordinate;
                tile = atlasTile;
                faceLightLevels = lightLevels;
                fragmentWorldPosition = worldPosition;
                cameraDepth = depth;
            }
            """;

    /**
     * wrapped tiles a face's texture when its coordinates exceed 1. Scaling by 15 and adding 0.5
     * keeps samples between texel centers 0.5 and 15.5 inside the slot, so neighboring tiles never
     * bleed in. Block light of 16 or more marks a neutral source at level value - 16; lower values
     * are warm, pulsing torch light. For example, 20 gives neutral level 4. Headlights light a
     * cone up to 18 units ahead, with radius 0.85 + 0.46 per unit. Fog grows with squared depth up
     * to 0.72 times fogDistance. For example, fog distance 100 and depth 36 give 0.25.
     */
    private static final String WORLD_FRAGMENT_SHADER_SOURCE = """
            #version 330 core
            in vec2 worldUv;
            flat in vec2 tile;
            flat in vec3 faceLightLevels;
            in vec3 fragmentWorldPosition;
            in float cameraDepth;
            uniform sampler2D textureAtlas;
            uniform float atlasSize;
            uniform float ambientLight;
            uniform float directSunlight;
            uniform vec3 skyTopColor;
            uniform vec3 horizonColor;
            uniform float fogDistance;
            uniform bool underwater;
            uniform vec2 viewportSize;
            uniform float animationTime;
            uniform int headlightCount;
            uniform vec3 headlightPosition[8];
            uniform vec3 headlightDirection[8];
            out vec4 fragmentColor;
            void main() {
                vec2 wrapped = fract(worldUv);
                vec2 texel = tile * 16.0 + vec2(0.5) + wrapped * 15.0;
                vec4 sampled = texture(textureAtlas, texel / atlasSize);
                if (sampled.a < 0.02) {
                    discard;
                }
                float skyLevel = clamp(faceLightLevels.x / 15.0, 0.0, 1.0);
                float directLevel = clamp(faceLightLevels.z / 15.0, 0.0, 1.0);
                float skyLight = 0.018 + skyLevel * (
                    ambientLight + directLevel * directSunlight
                );
                float encodedBlockLight = faceLightLevels.y;
                bool whiteSource = encodedBlockLight >= 16.0;
                float blockLevel = whiteSource
                    ? encodedBlockLight - 16.0
                    : encodedBlockLight;
                vec3 blockLight;
                if (whiteSource) {
                    float neutralLevel = clamp(blockLevel / 15.0, 0.0, 1.0);
                    blockLight = vec3(0.025 + neutralLevel * 0.975);
                } else {
                    float torchPulse = 0.972
                        + 0.019 * sin(animationTime * 11.0)
                        + 0.009 * sin(animationTime * 23.0);
                    float torchLevel = clamp(
                        blockLevel / 14.0 * torchPulse,
                        0.0,
                        1.0
                    );
                    blockLight = vec3(
                        0.025 + torchLevel * 0.95,
                        0.020 + torchLevel * 0.76,
                        0.018 + torchLevel * 0.49
                    );
                }
                vec3 lighting = max(vec3(max(skyLight, 0.065)), blockLight);
                float headlightLevel = 0.0;
                for (int index = 0; index < 8; index++) {
                    if (index >= headlightCount) {
                        break;
                    }
                    vec3 offset = fragmentWorldPosition - headlightPosition[index];
                    float forwardDistance = dot(offset, headlightDirection[index]);
                    if (forwardDistance < -0.15 || forwardDistance > 18.0) {
                        continue;
                    }
                    float distanceSquared = dot(offset, offset);
                    float lateralSquared = max(
                        0.0,
                        distanceSquared - forwardDistance * forwardDistance
                    );
                    float coneRadius = 0.85 + forwardDistance * 0.46;
                    if (lateralSquared >= coneRadius * coneRadius) {
                        continue;
                    }
                    float distanceFade = max(0.0, 1.0 - sqrt(distanceSquared) / 18.0);
                    float coneFade = max(0.0, 1.0 - sqrt(lateralSquared) / coneRadius);
                    headlightLevel = max(
                        headlightLevel,
                        distanceFade * sqrt(coneFade)
                    );
                }
                lighting = max(lighting, vec3(0.025 + headlightLevel * 0.975));
                vec3 litColor = sampled.rgb * lighting;
                float fogStart = max(1.0, fogDistance * 0.72);
                float fogAmount = clamp(
                    cameraDepth * cameraDepth / (fogStart * fogStart),
                    0.0,
                    1.0
                );
                float screenAmount = 1.0 - gl_FragCoord.y / max(1.0, viewportSize.y);
                vec3 fogColor = underwater
                    ? vec3(0.090, 0.310, 0.451)
                    : mix(skyTopColor, horizonColor, clamp(screenAmount, 0.0, 1.0));
                fragmentColor = vec4(mix(litColor, fogColor, fogAmount), sampled.a);
            }
            """;

    /**
     * Uses the same projection as the world shader, so points line up with world geometry. Point
     * size in pixels is world size * focal / depth, with a small pulse, clamped to 1.5..56. For
     * example, size 0.22, focal 400 and depth 4 give about 22 pixels.
     */
    private static final String PARTICLE_VERTEX_SHADER_SOURCE = """
            #version 330 core
            layout(location = 0) in vec3 worldPosition;
            layout(location = 1) in float particleSize;
            layout(location = 2) in float particleType;
            layout(location = 3) in float particleAlpha;
            layout(location = 4) in float particleSeed;
            uniform vec3 cameraEye;
            uniform vec3 cameraForward;
            uniform vec3 cameraRight;
            uniform vec3 cameraUp;
            uniform vec2 viewportSize;
            uniform float focalLength;
            uniform float farPlane;
            uniform float animationTime;
            flat out float kind;
            flat out float alphaValue;
            flat out float seedValue;
            void main() {
                vec3 relative = worldPosition - cameraEye;
                float cameraX = dot(relative, cameraRight);
                float cameraY = dot(relative, cameraUp);
                float depth = dot(relative, cameraForward);
                float nearPlane = 0.08;
                float safeFar = max(farPlane, nearPlane + 1.0);
                float depthA = (safeFar + nearPlane) / (safeFar - nearPlane);
                float depthB = -(2.0 * safeFar * nearPlane) / (safeFar - nearPlane);
                gl_Position = vec4(
                    cameraX * focalLength / (viewportSize.x * 0.5),
                    cameraY * focalLength / (viewportSize.y * 0.5),
                    depthA * depth + depthB,
                    depth
                );
                float flamePulse = 0.92 + 0.08 * sin(animationTime * 19.0 + particleSeed * 41.0);
                gl_PointSize = clamp(
                    particleSize * flamePulse * focalLength / max(depth, nearPlane),
                    1.5,
                    56.0
                );
                kind = particleType;
                alphaValue = particleAlpha;
                seedValue = particleSeed;
            }
            """;

    /**
     * Snaps the point coordinate to an 8x8 grid sampled at cell centers, giving blocky sprites.
     * Type 0 is a tapered flame whose half-width shrinks from 0.34 to 0.08 as y runs 0..1. Type 1
     * is a square spark with half-size 0.28. Type 2 is a round smoke puff with squared radius
     * 0.23.
     */
    private static final String PARTICLE_FRAGMENT_SHADER_SOURCE = """
            #version 330 core
            flat in float kind;
            flat in float alphaValue;
            flat in float seedValue;
            out vec4 fragmentColor;
            void main() {
                vec2 pixel = floor(gl_PointCoord * 8.0) / 8.0 + vec2(0.0625);
                vec2 centered = pixel - vec2(0.5);
                if (kind < 0.5) {
                    float vertical = pixel.y;
                    float halfWidth = mix(0.34, 0.08, vertical);
                    if (abs(centered.x) > halfWidth || vertical < 0.05 || vertical > 0.96) {
                        discard;
                    }
                    vec3 outer = vec3(1.0, 0.22, 0.025);
                    vec3 inner = vec3(1.0, 0.88, 0.20);
                    float core = smoothstep(halfWidth, 0.0, abs(centered.x))
                        * smoothstep(0.95, 0.25, vertical);
                    fragmentColor = vec4(mix(outer, inner, core), alphaValue);
                } else if (kind < 1.5) {
                    if (abs(centered.x) > 0.28 || abs(centered.y) > 0.28) {
                        discard;
                    }
                    fragmentColor = vec4(1.0, 0.46 + seedValue * 0.16, 0.06, alphaValue);
                } else {
                    float distanceValue = dot(centered, centered);
                    if (distanceValue > 0.23) {
                        discard;
                    }
                    fragmentColor = vec4(0.30, 0.28, 0.25, alphaValue);
                }
            }
            """;

    /**
     * Pass-through for the full-screen quad. screenDepth in 0..1 becomes clip z.
     */
    private static final String SCREEN_VERTEX_SHADER_SOURCE = """
            #version 330 core
            layout(location = 0) in vec2 position;
            layout(location = 1) in vec2 textureCoordinate;
            uniform float screenDepth;
            out vec2 uv;
            void main() {
                gl_Position = vec4(position, screenDepth * 2.0 - 1.0, 1.0);
                uv = textureCoordinate;
            }
            """;

    /**
     * forceOpaque sets alpha to 1. Otherwise nearly transparent texels are discarded, so they
     * neither blend nor touch depth.
     */
    private static final String SCREEN_FRAGMENT_SHADER_SOURCE = """
            #version 330 core
            in vec2 uv;
            uniform sampler2D screenTexture;
            uniform bool forceOpaque;
            out vec4 fragmentColor;
            void main() {
                fragmentColor = texture(screenTexture, uv);
                if (forceOpaque) {
                    fragmentColor.a = 1.0;
                    return;
                }
                if (fragmentColor.a < 0.01) {
                    discard;
                }
            }
            """;

    /**
     * Clip z here is always replaced by the fragment shader's gl_FragDepth.
     */
    private static final String PLAYER_VERTEX_SHADER_SOURCE = """
            #version 330 core
            layout(location = 0) in vec2 position;
            layout(location = 1) in vec2 textureCoordinate;
            out vec2 uv;
            void main() {
                gl_Position = vec4(position, 0.0, 1.0);
                uv = textureCoordinate;
            }
            """;

    /**
     * Transparent player texels are discarded. The rest take their depth from the depth texture,
     * so the depth test against the world uses the player's own depth.
     */
    private static final String PLAYER_FRAGMENT_SHADER_SOURCE = """
            #version 330 core
            in vec2 uv;
            uniform sampler2D playerTexture;
            uniform sampler2D playerDepthTexture;
            out vec4 fragmentColor;
            void main() {
                fragmentColor = texture(playerTexture, uv);
                if (fragmentColor.a < 0.01) {
                    discard;
                }
                gl_FragDepth = texture(playerDepthTexture, uv).r;
            }
            """;

    /**
     * Blends from skyTopColor at the top (uv.y 0) to horizonColor at the bottom, matching the
     * world fog gradient. Sun and moon are 8x8 pixel-grid squares centered on the projected
     * positions; the moon is a disc with a few cells removed. Clouds form a slab between heights
     * 216 and 220. Each ray hits the slab face nearest the camera; when that cell is empty, the
     * far face is tested as a cloud side with 0.42 shade. Coverage fades between 72% and 100% of
     * cloudRange, measured as the larger horizontal axis distance. Ring-world mode adds stars and
     * two elliptical bands.
     */
    private static final String SKY_FRAGMENT_SHADER_SOURCE = """
            #version 330 core
            in vec2 uv;
            uniform vec3 skyTopColor;
            uniform vec3 horizonColor;
            uniform vec2 viewportSize;
            uniform vec2 sunCenter;
            uniform vec2 moonCenter;
            uniform float bodySize;
            uniform vec3 sunColor;
            uniform vec3 moonColor;
            uniform bool sunVisible;
            uniform bool moonVisible;
            uniform vec3 cameraPosition;
            uniform vec3 cameraForward;
            uniform vec3 cameraRight;
            uniform vec3 cameraUp;
            uniform float cameraFocal;
            uniform float cloudTime;
            uniform float cloudRange;
            uniform float cloudLight;
            uniform bool cloudsVisible;
            uniform bool ringWorld;
            out vec4 fragmentColor;
            float cloudHash(ivec2 cell) {
                uint hash = uint(cell.x) * 1664525u + uint(cell.y) * 1013904223u;
                hash ^= hash >> 16;
                hash *= 2246822519u;
                hash ^= hash >> 13;
                hash *= 3266489917u;
                hash ^= hash >> 16;
                return float(hash & 65535u) / 65535.0;
            }
            bool cloudCellAt(vec2 worldPosition) {
                ivec2 cell = ivec2(floor(worldPosition / 8.0));
                ivec2 broadCell = ivec2(floor(vec2(cell) / 6.0));
                ivec2 shiftedCell = ivec2(floor((vec2(cell) + vec2(3.0, 2.0)) / 9.0));
                float density = cloudHash(broadCell) * 0.50
                    + cloudHash(shiftedCell) * 0.32
                    + cloudHash(cell) * 0.18;
                return density > 0.535;
            }
            float cloudAmount(vec3 rayDirection, out float shade) {
                shade = 0.0;
                if (!cloudsVisible || abs(rayDirection.y) < 0.0008) {
                    return 0.0;
                }
                const float cloudBottom = 216.0;
                const float cloudTop = 220.0;
                bool below = cameraPosition.y <= cloudBottom;
                bool above = cameraPosition.y >= cloudTop;
                float nearPlane = (below || (!above && rayDirection.y < 0.0))
                    ? cloudBottom : cloudTop;
                float farPlane = nearPlane == cloudBottom ? cloudTop : cloudBottom;
                float nearDistance = (nearPlane - cameraPosition.y) / rayDirection.y;
                if (nearDistance <= 0.0) {
                    return 0.0;
                }
                vec3 nearPoint = cameraPosition + rayDirection * nearDistance;
                float horizontalDistance = max(
                    abs(nearPoint.x - cameraPosition.x),
                    abs(nearPoint.z - cameraPosition.z)
                );
                if (horizontalDistance > cloudRange) {
                    return 0.0;
                }
                vec2 drift = vec2(cloudTime * 0.72, cloudTime * 0.21);
                bool nearCloud = cloudCellAt(nearPoint.xz + drift);
                bool sideCloud = false;
                if (!nearCloud) {
                    float farDistance = (farPlane - cameraPosition.y) / rayDirection.y;
                    if (farDistance > 0.0) {
                        vec3 farPoint = cameraPosition + rayDirection * farDistance;
                        sideCloud = cloudCellAt(farPoint.xz + drift);
                    }
                }
                if (!nearCloud && !sideCloud) {
                    return 0.0;
                }
                shade = sideCloud ? 0.42 : (nearPlane == cloudTop ? 1.0 : 0.0);
                float distanceFade = 1.0 - smoothstep(
                    cloudRange * 0.72,
                    cloudRange,
                    horizontalDistance
                );
                return distanceFade * (sideCloud ? 0.855 : 0.925);
            }
            bool inPixelBody(vec2 pixel, vec2 center, bool moon) {
                vec2 local = (pixel - center) / bodySize + vec2(0.5);
                if (local.x < 0.0 || local.y < 0.0 || local.x >= 1.0 || local.y >= 1.0) {
                    return false;
                }
                ivec2 cell = ivec2(floor(local * 8.0));
                if (!moon) {
                    return true;
                }
                ivec2 delta = cell - ivec2(3, 3);
                bool disc = delta.x * delta.x + delta.y * delta.y <= 15;
                bool notch = (cell.x == 5 && cell.y >= 2 && cell.y <= 4)
                    || (cell.x == 3 && cell.y == 5);
                return disc && !notch;
            }
            void main() {
                vec3 color = mix(skyTopColor, horizonColor, clamp(uv.y, 0.0, 1.0));
                vec2 pixel = uv * viewportSize;
                if (ringWorld) {
                    float starNoise = fract(sin(dot(floor(pixel / 3.0), vec2(12.9898, 78.233))) * 43758.5453);
                    if (starNoise > 0.994) {
                        color += vec3(0.72, 0.84, 1.0) * smoothstep(0.994, 1.0, starNoise);
                    }
                    vec2 centered = (pixel - viewportSize * vec2(0.5, 1.12))
                        / vec2(viewportSize.x * 0.72, viewportSize.y * 0.88);
                    float ringRadius = length(centered);
                    float ringBand = 1.0 - smoothstep(0.0, 0.018, abs(ringRadius - 1.0));
                    float landBand = 1.0 - smoothstep(0.0, 0.040, abs(ringRadius - 0.975));
                    color = mix(color, vec3(0.58, 0.78, 0.86), ringBand * 0.74);
                    color = mix(color, vec3(0.16, 0.39, 0.23), landBand * 0.42);
                }
                if (sunVisible && inPixelBody(pixel, sunCenter, false)) {
                    color = sunColor;
                } else if (moonVisible && inPixelBody(pixel, moonCenter, true)) {
                    color = moonColor;
                }
                vec2 screenDirection = vec2(
                    (pixel.x - viewportSize.x * 0.5) / cameraFocal,
                    (viewportSize.y * 0.5 - pixel.y) / cameraFocal
                );
                vec3 rayDirection = normalize(
                    cameraForward
                    + cameraRight * screenDirection.x
                    + cameraUp * screenDirection.y
                );
                float cloudShade;
                float clouds = cloudAmount(rayDirection, cloudShade);
                if (clouds > 0.0) {
                    vec3 cloudTopColor = mix(vec3(0.208, 0.255, 0.369), vec3(0.961, 0.973, 1.0), cloudLight);
                    vec3 cloudBottomColor = mix(vec3(0.082, 0.106, 0.180), vec3(0.667, 0.710, 0.773), cloudLight);
                    vec3 cloudColor = mix(cloudBottomColor, cloudTopColor, cloudShade);
                    color = mix(color, cloudColor, clouds);
                }
                fragmentColor = vec4(color, 1.0);
            }
            """;

    /**
     * Outputs one constant color and alpha for every pixel; the result depends on the blending
     * enabled by drawTint.
     */
    private static final String TINTED_FRAGMENT_SHADER_SOURCE = """
            #version 330 core
            uniform vec3 tintColor;
            uniform float tintAlpha;
            out vec4 fragmentColor;
            void main() {
                fragmentColor = vec4(tintColor, tintAlpha);
            }
            """;

}
