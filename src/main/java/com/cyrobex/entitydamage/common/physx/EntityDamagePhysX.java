/*
 * Lazily creates one shared PhysX foundation, physics object and material after loading the native
 * library. Every accessor calls initialize first, so callers need no setup order, and later calls
 * return the same objects.
 */
package com.cyrobex.entitydamage.common.physx;

import de.fabmax.physxjni.Loader;

import java.util.concurrent.atomic.AtomicBoolean;

import physx.PxTopLevelFunctions;
import physx.common.PxDefaultAllocator;
import physx.common.PxDefaultCpuDispatcher;
import physx.common.PxDefaultErrorCallback;
import physx.common.PxFoundation;
import physx.common.PxTolerancesScale;
import physx.physics.PxMaterial;
import physx.physics.PxPhysics;

public final class EntityDamagePhysX {
	private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);

	private static PxDefaultAllocator allocator;
	private static PxDefaultErrorCallback errorCallback;
	private static PxFoundation foundation;
	private static PxTolerancesScale tolerances;
	private static PxPhysics physics;
	private static PxMaterial material;
	private static int version;

	private EntityDamagePhysX() {
	}

	/**
	 * Synchronized so concurrent first calls build everything once; the flag is set only after the
	 * last step completes.
	 */
	public static synchronized void initialize() {
		if (INITIALIZED.get()) {
			return;
		}

		Loader.load();
		version = PxTopLevelFunctions.getPHYSICS_VERSION();
		allocator = new PxDefaultAllocator();
		errorCallback = new PxDefaultErrorCallback();
		foundation = PxTopLevelFunctions.CreateFoundation(version, allocator, errorCallback);
		tolerances = new PxTolerancesScale();
		physics = PxTopLevelFunctions.CreatePhysics(version, foundation, tolerances);
		// Arguments are static friction, dynamic friction and restitution.
		material = physics.createMaterial(0.9F, 0.9F, 0.02F);
		INITIALIZED.set(true);
	}

	public static PxPhysics physics() {
		initialize();
		return physics;
	}

	public static PxTolerancesScale tolerances() {
		initialize();
		return tolerances;
	}

	public static PxMaterial material() {
		initialize();
		return material;
	}

	public static PxDefaultCpuDispatcher createDispatcher(int threads) {
		initialize();
		// Each call creates a new dispatcher; a thread count of 0 or -4 becomes 1.
		return PxTopLevelFunctions.DefaultCpuDispatcherCreate(Math.max(1, threads));
	}
}
