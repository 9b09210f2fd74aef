#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 vTextureCoord;
uniform samplerExternalOES sTexture;

// More red and yellow, less blue.
void main() {
    vec3 color = texture2D(sTexture, vTextureCoord).rgb;
    color = color * vec3(1.1, 1.03, 0.85) + vec3(0.03, 0.015, 0.0);
    gl_FragColor = vec4(clamp(color, 0.0, 1.0), 1.0);
}
