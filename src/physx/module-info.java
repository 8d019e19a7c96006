/**
 * Names this module and exports nine physx packages for other modules to use.
 */
module de.fabmax.physxjni
{
    exports physx.support;
    exports physx;
    exports physx.common;
    exports physx.cooking;
    exports physx.extensions;
    exports physx.character;
    exports physx.physics;
    exports physx.geometry;
    exports physx.vehicle2;
}
