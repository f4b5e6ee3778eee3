/*
 * Loads and holds the game's images: logo, default and farmer skins, application icon, and three
 * mob textures generated in code. Plain image files are looked up first in the working directory
 * and then on the classpath under /assets/, while the farmer skin comes only from a Base64 text
 * resource. Every loader turns read or decode failures into null, so the logo, skin and icon
 * getters can return null when an asset is missing.
 */
package com.weldanix.render;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

public final class AssetPack {
    /**
     * Field initializers run in declaration order on construction, so each new AssetPack reads
     * every asset again.
     */
    private final BufferedImage logo = loadImage("Voxel 2.png");
    private final BufferedImage defaultSkin = loadImage("newdefault.png");
    private final BufferedImage farmerSkin = loadBundledBase64Image("farmer-joe.png.b64");
    private final BufferedImage pigTexture = MobTextureFactory.createPigTexture();
    private final BufferedImage cowTexture = MobTextureFactory.createCowTexture();
    private final BufferedImage rabbitTexture = MobTextureFactory.createRabbitTexture();
    private final BufferedImage applicationIcon = loadImage("Voxel2Launcher.png");

    public BufferedImage logo() {
        return logo;
    }

    public BufferedImage defaultSkin() {
        return defaultSkin;
    }

    /**
     * Falls back to the default skin when the Base64 resource was absent or undecodable; the
     * result is still null if that skin also failed to load.
     */
    public BufferedImage farmerSkin() {
        return farmerSkin == null ? defaultSkin : farmerSkin;
    }

    public BufferedImage pigTexture() {
        return pigTexture;
    }

    public BufferedImage cowTexture() {
        return cowTexture;
    }

    public BufferedImage rabbitTexture() {
        return rabbitTexture;
    }

    public BufferedImage applicationIcon() {
        return applicationIcon;
    }

    /**
     * A working-directory file wins; if it is missing, not a regular file, throws while reading,
     * or is in a format ImageIO does not recognize (read returns null), the bundled copy is tried
     * instead.
     */
    private static BufferedImage loadImage(String fileName) {
        File file = new File(System.getProperty("user.dir"), fileName);
        if (!file.isFile()) {
            return loadBundledImage(fileName);
        }
        try {
            BufferedImage image = ImageIO.read(file);
            return image != null ? image : loadBundledImage(fileName);
        } catch (IOException exception) {
            return loadBundledImage(fileName);
        }
    }

    /**
     * Yields null when the resource is absent, throws while reading, or ImageIO cannot decode it.
     */
    private static BufferedImage loadBundledImage(String fileName) {
        try (InputStream input = AssetPack.class.getResourceAsStream("/assets/" + fileName)) {
            return input == null ? null : ImageIO.read(input);
        } catch (IOException exception) {
            return null;
        }
    }

    private static BufferedImage loadBundledBase64Image(String fileName) {
        try (InputStream input = AssetPack.class.getResourceAsStream("/assets/" + fileName)) {
            if (input == null) {
                return null;
            }
            byte[] encoded = input.readAllBytes();
            // The MIME decoder skips line breaks and other non-alphabet characters, so wrapped
            // Base64 text decodes. Malformed padding raises IllegalArgumentException, which the
            // catch below turns into null.
            byte[] imageBytes = Base64.getMimeDecoder().decode(encoded);
            return ImageIO.read(new ByteArrayInputStream(imageBytes));
        } catch (IOException | IllegalArgumentException exception) {
            return null;
        }
    }
}
