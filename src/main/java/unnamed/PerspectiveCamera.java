/*
 * Camera with a perspective projection that keeps the view size, the aspect ratio scaled by 1024,
 * the clip range, and the tangent of half the field of view scaled by 1024.
 */
package unnamed;

public final class PerspectiveCamera extends Camera {

    public PerspectiveCamera(RenderContext renderContext, int screenWidth, int screenHeight,
                             int verticalFov, float nearClip, float farClip, float od) {
        super(renderContext, verticalFov);

        viewWidth = screenWidth;
        viewHeight = screenHeight;
        viewSize = Math.min(viewWidth, viewHeight);

        // 1024*宽高比（定点数）
        aspect = (screenWidth << 10) / screenHeight;

        setPerspective(verticalFov, nearClip, farClip);
    }

    public final void update() {
        super.update();
    }

    public final void setPerspective(float fov, float near, float far) {

        if (fov <= 0f) {
            // 无效FOV时使用默认值
            fov = 1f;
        }

        this.fov = fov;
        this.near = near;
        this.far = far;

        tanHalfFov = (int) (((float) Math.tan(ArrayUtil.toRadians(this.fov) * 0.5f) * 1024f));
    }

}
