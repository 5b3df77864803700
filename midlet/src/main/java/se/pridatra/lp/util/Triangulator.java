/*
 * Splits a polygon, given as a flat array of x,y pairs, into smaller polygons collected as float
 * arrays in a Vector. splitInto starts at the vertex with the lowest y and grows a chain by taking
 * neighbours alternately from both sides. When another vertex lies inside the current triangle, it
 * cuts the polygon there and recurses on the pieces. crossProduct gives the side of p relative to
 * the line from u to w.
 */
package se.pridatra.lp.util;

import java.util.Vector;

public class Triangulator {

	public static Vector splitPolygon(float[] polygon) {
		Vector vertices = new Vector();
		splitInto(polygon, vertices);
		return vertices;
	}
	
	public static float crossProduct(float p_x, float p_y, float u_x,
		float u_y, float w_x, float w_y)
	{
		// The sign tells which side of u→w point p lies on, and zero means collinear. For p=(0,1),
		// u=(0,0), w=(1,0): 0*0 - 1*1 = -1.
		return (w_y - u_y) * (p_x - u_x) - (w_x - u_x) * (p_y - u_y);
	}
	
	/**
	 * True when v lies inside or on triangle u, p, n. A bounding-box test rejects early, then for
	 * each edge v must not lie opposite the third corner.
	 */
	private static boolean isDiagonal(float v_x, float v_y, float u_x,
		float u_y, float p_x, float p_y, float n_x, float n_y)
	{
		float dx = v_x;
		if (dx < u_x && dx < p_x && dx < n_x) {
			return false;
		} else if (dx > u_x && dx > p_x && dx > n_x) {
			return false;
		}
		float dy = v_y;
		if (dy < u_y && dy < p_y && dy < n_y) {
			return false;
		} else if (dy > u_y && dy > p_y && dy > n_y) {
			return false;
		}
		return !(crossProduct(v_x, v_y, p_x, p_y, n_x, n_y) *
			crossProduct(u_x, u_y, p_x, p_y, n_x, n_y) < 0.0f ||
			crossProduct(v_x, v_y, u_x, u_y, n_x, n_y) *
			crossProduct(p_x, p_y, u_x, u_y, n_x, n_y) < 0.0f ||
			crossProduct(v_x, v_y, u_x, u_y, p_x, p_y) *
			crossProduct(n_x, n_y, u_x, u_y, p_x, p_y) < 0.0f);
	}

	/**
	 * Copies blen values from offset, wrapping to the array start; length 8, offset 6, blen 4
	 * takes indices 6, 7, 0, 1.
	 */
	private static float[] sliceCyclic(float[] array, int offset, int blen) {
		float[] buffer = new float[blen];
		if (offset + blen <= array.length) {
			System.arraycopy(array, offset, buffer, 0, blen);
		} else {
			System.arraycopy(array, offset, buffer, 0, array.length - offset);
			System.arraycopy(array, 0, buffer, array.length - offset,
				offset + blen - array.length);
		}
		return buffer;
	}
	
	private static void splitInto(float[] vertices, Vector result) {
		int n = vertices.length;
		int i = 0;
		// Picks the vertex with the smallest y; on ties the earlier vertex is kept.
		for (int j = 2; j < n; j += 2) {
			if (vertices[j + 1] < vertices[i + 1]) {
				i = j;
			}
		}
		// p and u are the previous and next vertices, two array slots apart, wrapping around.
		int p = (i + n - 2) % n;
		int u = (i + 2) % n;
		float[] buffer = new float[n];
		int blen = 0;
		buffer[blen++] = vertices[i];
		buffer[blen++] = vertices[i + 1];
		buffer[blen++] = vertices[p];
		buffer[blen++] = vertices[p + 1];
		boolean takeU = true;
		while (blen < n) {
			int vidx = takeU ? u : p;
			int nindex = -1;
			
			// Scans the vertices not yet in the chain for one inside triangle i, p, u and keeps
			// the lowest y; once the chain has more than two vertices, the first hit is taken.
			optimumIsolate: for (int k = 0;
				k < n - blen - 2; k += 2)
			{
				vidx = (vidx + 2) % n;
				if (!isDiagonal(vertices[vidx], vertices[vidx + 1],
					vertices[i], vertices[i + 1], vertices[p], vertices[p + 1],
					vertices[u], vertices[u + 1]))
				{
					continue optimumIsolate;
				}
				if (nindex < 0 || vertices[vidx + 1] < vertices[nindex + 1]) {
					nindex = vidx;
					if (blen > 4) {
						break optimumIsolate;
					}
				}
			}
			// With no vertex inside, u joins the chain and the window moves to the other side, so
			// the chain grows from both ends; when all vertices are used, the chain is emitted as
			// one polygon.
			if (nindex < 0) {
				buffer[blen++] = vertices[u];
				buffer[blen++] = vertices[u + 1];
				if (blen != n) {
					int r = takeU ? (p + n - 2) % n : (p + 2) % n;
					takeU = !takeU;
					i = p;
					p = u;
					u = r;
				} else {
					result.addElement(buffer);
					break;
				}
			} else if (blen >= 6) {
				float[] chunk = new float[blen];
				System.arraycopy(buffer, 0, chunk, 0, blen);
				result.addElement(chunk);
				blen = n - blen + 4;
				chunk = sliceCyclic(vertices, takeU ? i : p, blen);
				splitInto(chunk, result);
				break;
			} else {
				// Cuts along the diagonal from i to nindex into two pieces that both hold those
				// two vertices; blen1 counts the floats from i through nindex with wrapping, and
				// the pieces together have 4 more floats than n.
				int blen1 = nindex < i ? n - i + nindex + 2 : nindex - i + 2;
				int blen2 = n - blen1 + 4;
				float[] poly1 = sliceCyclic(vertices, i, blen1);
				float[] poly2 = sliceCyclic(vertices, nindex, blen2);
				splitInto(poly1, result);
				splitInto(poly2, result);
				break;
			}
		}
	}
}
