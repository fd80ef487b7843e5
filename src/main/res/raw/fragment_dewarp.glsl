// Fisheye dewarp fragment shader (GLSL ES 1.00), loaded as R.raw.fragment_dewarp.
// texCoordOut comes from esGenSphere: u = 1 - longitude / 2pi (mirrored), v = colatitude / pi
// (0 at the top pole). The lens looks along +y of the rotated frame and covers 240 degrees;
// the cap it cannot see, around -y, shows the patch pattern instead.
precision mediump float;

varying mediump vec2 texCoordOut;

uniform sampler2D samplerY;     // fisheye frame, srcWidth x srcHeight RGBA, unit 0
uniform sampler2D samplerLogo;  // patch pattern, unit 2
uniform float FLOAT_PI;
uniform float HALF_PI;
uniform float ppWidth, ppHeight, ppCenterX, ppCenterY, ppRadius;
uniform float srcWidth, srcHeight, srcCenterX, srcCenterY, srcRadius;
uniform mat3 rotationMatrix;

void main()
{
    float lon = (1.0 - texCoordOut.x) * 2.0 * FLOAT_PI;  // undo the mirrored u
    float lat = HALF_PI - texCoordOut.y * FLOAT_PI;        // +HALF_PI at the top pole
    vec3 d = vec3(cos(lat) * sin(lon), sin(lat), cos(lat) * cos(lon)) * rotationMatrix;

    float halfFov = FLOAT_PI * 2.0 / 3.0;              // half of the 240-degree lens
    float polar = acos(clamp(d.y, -1.0, 1.0));         // angle from the lens axis
    // Unit azimuth in image axes: column along +x, row along -z (not mirrored).
    vec2 az = vec2(d.x, -d.z) / max(length(d.xz), 0.0001);

    if (polar <= halfFov) {
        // Equidistant fisheye: image radius grows linearly with the polar angle.
        vec2 p = vec2(srcCenterX, srcCenterY) + az * (srcRadius * polar / halfFov);
        gl_FragColor = texture2D(samplerY, p / vec2(srcWidth, srcHeight));
    } else {
        // Blind cap: the bottom pole maps to the pattern centre, the lens edge to ppRadius.
        float rho = (FLOAT_PI - polar) / (FLOAT_PI - halfFov);
        vec2 p = vec2(ppCenterX, ppCenterY) + az * (ppRadius * rho);
        gl_FragColor = texture2D(samplerLogo, p / vec2(ppWidth, ppHeight));
    }
}
