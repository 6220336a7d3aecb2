package dev.valvario.ui;

/**
 * A damped spring that moves {@link #value} toward {@link #target}, for animations.
 */
final class Spring {
    /** Longest integration step, so stiff springs stay stable on slow frames. */
    private static final float STEP = 1f / 240f;

    private final float stiffness;
    private final float damping;
    public float value;
    public float target;
    private float velocity;

    Spring(float stiffness, float damping, float initial) {
        this.stiffness = stiffness;
        this.damping = damping;
        this.value = initial;
        this.target = initial;
    }

    /** Advances the spring by dt seconds. */
    void update(float dt) {
        while (dt > 0) {
            float h = Math.min(dt, STEP);
            velocity += (stiffness * (target - value) - damping * velocity) * h;
            value += velocity * h;
            dt -= h;
        }
    }

    /** Puts the spring at v, at rest. */
    void snap(float v) {
        value = v;
        target = v;
        velocity = 0;
    }
}
