/*
 * Lists the two renderer choices, each with a display name and description for the user, and lets
 * callers step through them cyclically.
 */
package com.weldanix.render;

public enum RendererBackend {
    GPU_OPENGL("GPU / OpenGL", "Recommended: uses your graphics card for world triangles and transparency."),
    CPU_SOFTWARE("CPU / Software", "Compatibility: uses the original Java renderer for older systems.");

    private final String displayName;
    private final String description;

    RendererBackend(String displayName, String description) {
        this.displayName = displayName;
        this.description = description;
    }

    public String displayName() {
        return displayName;
    }

    public String description() {
        return description;
    }

    /**
     * floorMod keeps negative offsets in range: GPU_OPENGL.offset(-1) gives CPU_SOFTWARE.
     */
    public RendererBackend offset(int offset) {
        final RendererBackend[] values = values();
        return values[Math.floorMod(ordinal() + offset, values.length)];
    }
}
