/*
 * Builds a node's triangle strips from a window of its geometry data, copying the scene's current
 * range into one of three static buffer pairs picked by bytesPerVertex (2, 4 or any other value).
 * The buffers are sized once, on the first call, from scene.lookAhead plus 2, and every later call
 * reuses them. The copied window is wrapped in a new TriangleStripArray that is stored on the
 * node.
 */
package com.dorrenix.snowrallycanadajava;

import javax.microedition.m3g.TriangleStripArray;

import unnamed.ArrayUtil;
import unnamed.Geometry;
import unnamed.Node;

public class TriangleStripBuilder
{
	private static int[] vertices2;
	private static int[] indices2;
	private static int[] vertices4;
	private static int[] indices4;
	private static int[] vertices1;
	private static int[] indices1;

	public static void build(RaceScene scene, Node node, int bytesPerVertex)
	{
		int lookAhead = scene.lookAhead + 2;

		if(vertices2 == null)
		{
			vertices2 = new int[(lookAhead << 1) * 3];
			vertices4 = new int[(lookAhead << 2) * 3];
			vertices1 = new int[lookAhead * 5 * 4 * 3];
			
			indices2 = new int[lookAhead << 1];
			indices4 = new int[lookAhead << 2];
			indices1 = new int[lookAhead * 5 * 4];
			
			// M3G reads the first constructor array as vertex indices and the second as strip
			// lengths, so every strip-length entry of 3 makes a single triangle.
			ArrayUtil.fill(indices2, 0, indices2.length, 3);
			ArrayUtil.fill(indices4, 0, indices4.length, 3);
			ArrayUtil.fill(indices1, 0, indices1.length, 3);
		}
		
		int[] vertices;
		int[] indices;
		
		if(bytesPerVertex == 2)
		{
			vertices = vertices2;
			indices = indices2;
		}
		else if(bytesPerVertex == 4)
		{
			vertices = vertices4;
			indices = indices4;
		}
		else
		{
			vertices = vertices1;
			indices = indices1;
		}
		
		// The range counts in units of bytesPerVertex times 3 entries, so rangeStart 4 with
		// bytesPerVertex 2 begins at entry 24.
		int start = scene.rangeStart * bytesPerVertex * 3;
		int end = scene.rangeEnd * bytesPerVertex * 3;
		
		Geometry geometry = node.triangles;
		
		if(!scene.wrapsAround)
			System.arraycopy(geometry.data, geometry.offset + start, vertices, 0, end - start);
		else
		{
			// the range wraps around the end of the vertex buffer
			int delta = geometry.vertexCount - start;
			// The first copy takes the entries from start up to vertexCount; the second continues
			// at the front of the data with its first end entries.
			System.arraycopy(geometry.data, geometry.offset + start, vertices, 0, delta);
			System.arraycopy(geometry.data, geometry.offset, vertices, delta, end);
		}
		
		node.strip = new TriangleStripArray(vertices, indices);
	}
}
