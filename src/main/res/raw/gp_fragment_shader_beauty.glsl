#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 vTextureCoord;
uniform samplerExternalOES uTexture;
// One sampling step in texture units, across and down.
uniform vec2 singleStepOffset;

// Smooths the skin: the average of the eight neighbours two steps away, weighted by how close
// their green is to the centre's, so edges keep their sharpness; the result is brightened a little.
void main() {
    vec4 centre = texture2D(uTexture, vTextureCoord);
    vec2 offsets[8];
    offsets[0] = vec2(-2.0, -2.0);
    offsets[1] = vec2(0.0, -2.0);
    offsets[2] = vec2(2.0, -2.0);
    offsets[3] = vec2(-2.0, 0.0);
    offsets[4] = vec2(2.0, 0.0);
    offsets[5] = vec2(-2.0, 2.0);
    offsets[6] = vec2(0.0, 2.0);
    offsets[7] = vec2(2.0, 2.0);
    vec3 sum = centre.rgb;
    float weights = 1.0;
    for (int i = 0; i < 8; i++) {
        vec3 sample = texture2D(uTexture, vTextureCoord + offsets[i] * singleStepOffset * 0.5).rgb;
        float w = 1.0 - min(abs(sample.g - centre.g) * 4.0, 1.0);
        sum += sample * w;
        weights += w;
    }
    vec3 smoothed = sum / weights;
    gl_FragColor = vec4(min(smoothed * 1.05, vec3(1.0)), centre.a);
}
