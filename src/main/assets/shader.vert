uniform mat4 uMVPMatrix;
uniform mat4 uModelViewMatrix;

attribute vec3 position;
attribute vec3 normal;
attribute vec4 color;
attribute float reflectivity;

varying vec3 vPosition;
varying vec3 vNormal;
varying vec4 vColor;
varying float vReflectivity;

void main() {
    vPosition = vec3(uModelViewMatrix * vec4(position, 1.0));
    vNormal = normalize(vec3(uModelViewMatrix * vec4(normal, 0.0)));
    vColor = color;
    vReflectivity = reflectivity;
    gl_Position = uMVPMatrix * vec4(position, 1.0);
}
