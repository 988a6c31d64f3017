precision mediump float;

uniform vec3 uLightPosition;
uniform float uSpecularStrength;
uniform float uShininess;

varying vec3 vPosition;
varying vec3 vNormal;
varying vec4 vColor;
varying float vReflectivity;

void main() {
    vec3 normal = normalize(vNormal);
    vec3 toLight = normalize(uLightPosition - vPosition);
    vec3 toEye = normalize(-vPosition);
    float diffuse = max(dot(normal, toLight), 0.0);
    float specular = 0.0;
    if (diffuse > 0.0)
        specular = pow(max(dot(reflect(-toLight, normal), toEye), 0.0), uShininess) * uSpecularStrength * vReflectivity;
    gl_FragColor = vec4(vColor.rgb * (0.3 + 0.7 * diffuse) + vec3(specular), vColor.a);
}
