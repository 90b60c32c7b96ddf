// Stand-in for Cobblemon's quaternion helper: rotation from XYZ Euler angles in degrees.
package com.cobblemon.mod.common.util.math

import org.joml.Quaternionf
import org.joml.Vector3f

fun Quaternionf.fromEulerXYZDegrees(angles: Vector3f): Quaternionf =
    rotationXYZ(Math.toRadians(angles.x.toDouble()).toFloat(), Math.toRadians(angles.y.toDouble()).toFloat(), Math.toRadians(angles.z.toDouble()).toFloat())
