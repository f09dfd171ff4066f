/*
 * Tests the 3D side: loading a 3DS car, tracing down onto ground meshes, fitting and disposing
 * groups, moving a body, and rotation maths. Most tests build a small group with slope(), a single
 * two-triangle mesh named track, so the expected heights, triangles and normals can be worked out
 * by hand.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModelTest {

	@Test
	public void a3dsCarHasItsMeshesAndMaterialsUprightAndScaled() {
		// Loaded with scale 3.2, which the asserts expect to give a longest side of 2 * 3.2 = 6.4
		// along Z, with Y up and the nose towards +Z.
		Group3D car = new ModelSet().load("/vehicle/", "Cheetah.3DS", 3.2f, new AnimationSet());
		Node body = car.getObject("body");
		assertNotNull(car.getObject("rrwheel"));
		assertSame(car.getMaterial("wheel"), car.getObject("flwheel").material);
		assertEquals("longest side 2 * 3.2", 6.4f, body.size.z, 0.01f);
		assertTrue("Y is up", body.size.y < body.size.x);
		assertTrue("the wheels are below the body", car.getObject("flwheel").origin.y < body.origin.y);
		assertTrue("the nose is +Z", car.getObject("flwheel").origin.z > 0);
	}

	/** A slope rising 1 in 2 along x, 10 by 10 from the origin. */
	private static Group3D slope() {
		// All four vertices lie on y = x / 2. Triangle 0 (0, 1, 2) covers the part where z is
		// below x, and triangle 1 (0, 2, 3) the part where z is above x.
		Group3D g = new Group3D();
		Node n = new Node();
		n.addVertex(0, 0, 0, (short) 0, (short) 0);
		n.addVertex(10, 5, 0, (short) 0, (short) 0);
		n.addVertex(10, 5, 10, (short) 0, (short) 0);
		n.addVertex(0, 0, 10, (short) 0, (short) 0);
		n.addTriangle(0, 1, 2);
		n.addTriangle(0, 2, 3);
		g.addObject("track", n);
		return g;
	}

	@Test
	public void traceFindsTheGroundBelowWithItsNormalAndTriangle() {
		Group3D g = slope();
		Model collider = new Model(g, false, 4, 1, 4, "track", null, null, null, true);
		// From (4, 20, 8), z = 8 is above x = 4, so the trace hits triangle 1 at y = 4 / 2 = 2.
		// The plane's normal, (-1, 2, 0) normalised, has y = 2 / sqrt 5 = 0.894 and a negative x.
		Vector3 p = new Vector3(4, 20, 8), normal = new Vector3();
		assertSame(g.objects.get(0), collider.trace(p, normal, true));
		assertEquals(2.0f, p.y, 0.001f);
		assertEquals(1, collider.lastHit.index);
		assertEquals(0.894f, normal.y, 0.01f);
		assertTrue(normal.x < 0);

		// At z = 1, which is below x = 4, the hit moves to triangle 0.
		p.set(4f, 20f, 1f);
		collider.trace(p, normal, true);
		assertEquals(0, collider.lastHit.index);
		// x = 20 is off the 10 by 10 slope, so nothing is hit and p keeps its height of 20.
		p.set(20f, 20f, 5f);
		assertNull(collider.trace(p, normal, true));
		assertEquals(20.0f, p.y, 0.0f);
		// Building the Model registers it as the group's loader.
		assertSame(collider, g.loader);
	}

	@Test
	public void meshesOutsideTheWantedNamesAreNotGround() {
		Group3D g = slope();
		// The name road matches no mesh here, so the track mesh gives no ground.
		Model collider = new Model(g, false, 4, 1, 4, "road", null, null, null, false);
		assertNull(collider.trace(new Vector3(4, 20, 8), new Vector3(), true));
	}

	@Test
	public void fittingWithFiltersThatNoMeshPassesLeavesTheVertices() {
		Group3D g = slope();
		// No mesh passes the road filter, so nothing is scaled. Offsets 3 and 4 still hold the
		// second vertex's 10 and 5 in fixed point, at 65536 per unit.
		g.fitToSize(2.0f, "road", null);
		Geometry v = g.getObject("track").geometry;
		assertEquals(10 * 65536, v.data[v.offset + 3]);
		assertEquals(5 * 65536, v.data[v.offset + 4]);
	}

	@Test
	public void disposingACopyLeavesTheLodNodesOfItsSource() {
		Group3D g = slope();
		Node level = new Node();
		level.addVertex(1, 1, 1, (short) 0, (short) 0);
		// One LOD list holding one node added by hand, so the test can see whether disposing
		// touches it.
		g.lodGroups = new FrameList[] { new FrameList(4, "lod") };
		g.lodGroups[0].add(level);
		g.lodCount = 1;
		// Disposing a copy must leave the source's LOD node in place with its geometry; only
		// disposing the source frees it.
		g.copy().dispose();
		assertSame(level, g.lodGroups[0].get(0));
		assertNotNull(level.geometry);
		g.dispose();
		assertNull(level.geometry);
	}

	@Test
	public void aBodyMovesAlongItsHeading() {
		Group3D puff = new Group3D();
		Matrix4 start = new Matrix4();
		start.setRotationY((float) Math.PI / 2);
		start.setPosition(1, 2, 3);
		Body body = new Body();
		// Yaw of pi / 2 starting from (1, 2, 3). With gravity off, each 0.1 s step is expected to
		// move one unit along +x, 10 units a second, while z stays at 3.
		body.init(puff, 10.0f, start, 1.0f);
		body.gravity = 0.0f;
		for (int i = 1; i <= 2; i++) {
			body.step(0.1f, false);
			assertEquals(1.0f + i, puff.transform.tx, 0.001f);
			assertEquals(3.0f, puff.transform.tz, 0.001f);
		}
	}

	@Test
	public void rotationsTurnDirectionsOntoEachOther() {
		Quaternion q = new Quaternion();
		Vector3 from = new Vector3(0, 0, 1), to = new Vector3(3, 0, -3);
		// from is turned towards (3, 0, -3), whose direction is (0.7071, 0, -0.7071). Because from
		// has unit length, the asserts see exactly that direction.
		Quaternion.setRotationBetween(q, from, to);
		Matrix4 m = new Matrix4();
		m.setRotation(q);
		m.transformVector(from);
		assertEquals(0.7071f, from.x, 0.001f);
		assertEquals(-0.7071f, from.z, 0.001f);

		// Opposite vectors have no single rotation axis, yet the result must still turn +Z onto
		// -Z.
		Quaternion.setRotationBetween(q, new Vector3(0, 0, 1), new Vector3(0, 0, -1));
		m.setRotation(q);
		Vector3 v = new Vector3(0, 0, 1);
		m.transformVector(v);
		assertEquals(-1.0f, v.z, 0.001f);
		// ArrayUtil.atan2 must agree with the standard function within 0.002: pi / 4 for (1, 1),
		// and -3 pi / 4 for (-1, -1) in the third quadrant.
		assertEquals(0.7854f, ArrayUtil.atan2(1, 1), 0.002f);
		assertEquals(-2.3562f, ArrayUtil.atan2(-1, -1), 0.002f);
	}
}
