#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 vTextureCoord;
uniform samplerExternalOES sTexture;

// Lifted shadows, a little more light, cool shadows and warm highlights, soft vignette.
void main() {
    vec3 color = texture2D(sTexture, vTextureCoord).rgb;
    color = 0.08 + color * 0.92;
    color = pow(color, vec3(0.85));
    float luma = dot(color, vec3(0.299, 0.587, 0.114));
    color = mix(color * vec3(0.95, 1.0, 1.08), color * vec3(1.06, 1.02, 0.92), luma);
    float d = distance(vTextureCoord, vec2(0.5));
    color *= 1.0 - 0.35 * smoothstep(0.35, 0.8, d);
    gl_FragColor = vec4(clamp(color, 0.0, 1.0), 1.0);
}
