package com.lanrara.vsight.fileviewerapp.firebase;

/**
 * The 3D viewer's camera. It looks from pos at target and turns and zooms around the target.
 */
public class Camera {
    private static final float MIN_DISTANCE = 0.5f;
    private static final float MIN_POLAR = 0.01f;

    public float posX = 0, posY = 0, posZ = 6;
    public float targetX = 0, targetY = 0, targetZ = -1;
    public float upX = 0, upY = 1, upZ = 0;

    private float distance() {
        return (float) Math.sqrt((posX - targetX) * (posX - targetX) + (posY - targetY) * (posY - targetY) + (posZ - targetZ) * (posZ - targetZ));
    }

    /** Moves toward the target (away for a negative amount), stopping short of the target. */
    public void zoom(float amount) {
        float distance = distance();
        float scale = Math.max(MIN_DISTANCE, distance - amount) / distance;
        posX = targetX + (posX - targetX) * scale;
        posY = targetY + (posY - targetY) * scale;
        posZ = targetZ + (posZ - targetZ) * scale;
    }

    /** Turns around the target: polar up and down from the vertical axis, azimuth around it. */
    public void rotate(float polar, float azimuth) {
        float distance = distance();
        double theta = Math.acos((posY - targetY) / distance) + polar;
        theta = Math.max(MIN_POLAR, Math.min(Math.PI - MIN_POLAR, theta));
        double phi = Math.atan2(posX - targetX, posZ - targetZ) + azimuth;
        posX = targetX + (float) (distance * Math.sin(theta) * Math.sin(phi));
        posY = targetY + (float) (distance * Math.cos(theta));
        posZ = targetZ + (float) (distance * Math.sin(theta) * Math.cos(phi));
    }

    /** Turns left or right around the target. */
    public void turn(float angle) {
        rotate(0, angle);
    }

    /** Looks along the unit vector (x, y, z) at the same distance, rolled about it by roll radians. */
    public void setDirection(float x, float y, float z, float roll) {
        float distance = distance();
        targetX = posX + x * distance;
        targetY = posY + y * distance;
        targetZ = posZ + z * distance;
        double cos = Math.cos(roll);
        double sin = Math.sin(roll);
        double dot = x * upX + y * upY + z * upZ;
        float ux = (float) (upX * cos + (y * upZ - z * upY) * sin + x * dot * (1 - cos));
        float uy = (float) (upY * cos + (z * upX - x * upZ) * sin + y * dot * (1 - cos));
        float uz = (float) (upZ * cos + (x * upY - y * upX) * sin + z * dot * (1 - cos));
        upX = ux;
        upY = uy;
        upZ = uz;
    }
}
