/*
 * Static geometry helpers for collision response between moving points, segments, circles and
 * axis-aligned rectangles, plus easing curves and random sampling for animation. The circle
 * routines project the circle center onto the segment, clamp to the segment ends, and on a hit
 * push that closest point out to the radius plus a tiny epsilon; the quadratic routines only
 * answer whether the segment crosses the circle. The Vector3D segment-segment routines combine
 * minimum_distance or minimum_distance2 with an intersection test to fill a CollisionWrapper with
 * side, distances and a slid position. collideLineCircleOld, minimum_distance2 and
 * collisionLineLine2 return static scratch objects instead of new ones, so each call overwrites
 * what an earlier call returned. The easing functions take time t, start b, change c and duration
 * d, and easeInAndOut and bounce stitch easeIn and easeOut over half durations.
 */
package fenvetix.postero.provider;

import android.graphics.PointF;

public class MathUtils {

	/**
	 * Shared result vector for collideLineCircleOld and the Vector3D collideLineCircle; each hit
	 * rewrites it with change(), so a caller that keeps a returned point must copy it before the
	 * next call.
	 */
	private static Vector3D collisionResult = new Vector3D();
	/**
	 * Shared result for minimum_distance2, rewritten on every call; collisionLineLine2 stores this
	 * same object in cWrap.distance, so that distance also changes on the next call.
	 */
	private static DistanceResult dResult = new DistanceResult();
	/**
	 * Shared wrapper returned by every collisionLineLine2 call; its flags and distances are reset
	 * at the start of each call, while collision is either updated in place or replaced.
	 */
	private static CollisionWrapper cWrap = new CollisionWrapper();
	
	/**
	 * Touching circles, whose center distance equals the radius sum exactly, count as no collision
	 * because the test is strict.
	 */
	public static boolean collideCircleCircle(Vector3D circle1Center, Vector3D circle2Center, float circle1Rad, float circle2Rad) {
	    Vector3D diff = circle2Center.minus(circle1Center);
	    float centerDist = diff.modulus();
        return centerDist < circle1Rad + circle2Rad;
	}

	/**
	 * Euclidean distance in the plane; for (0,0) and (3,4) it gives 5.
	 */
	public static float DistanceBetween(float x1, float y1, float x2, float y2)
    {
        float x = x1 - x2;
        float y = y1 - y2;

        return (float)(Math.sqrt(x * x + y * y));
    }
	
	/**
	 * Returns where the segment meets the circle, or null when the closest point of the segment is
	 * at least circleRadius from the center.
	 */
	public static Vector3D collideLineCircleUnoptimimsed(Vector3D lineOrigin, Vector3D lineEnd, Vector3D circleCenter, float circleRadius) {
	    Vector3D lineDirection = lineEnd.minus(lineOrigin);
	    Vector3D endOfLinePlusRadius = circleCenter.minus(lineOrigin);
	    float lineLength = lineDirection.modulus();
	    // Scalar projection of the origin-to-center vector onto the unit line direction: how far
	    // from lineOrigin the foot of the perpendicular from the center lies, possibly negative or
	    // beyond lineLength.
	    float distanceFromProjectedIntersection = endOfLinePlusRadius.dot(lineDirection.multiply((1.0/lineDirection.modulus())));
	    // lineEnd becomes the point on the segment closest to the circle center
	    if (distanceFromProjectedIntersection < 0) {
	        lineEnd = lineOrigin;
	    } else if(distanceFromProjectedIntersection > lineLength) {
	        lineEnd = lineEnd;
	    } else {
	        // Foot of the perpendicular: lineOrigin plus the unit direction times the projection
	        // length.
	        lineEnd = lineOrigin.plus(lineDirection.multiply((double) distanceFromProjectedIntersection/lineDirection.modulus()));
	    }

	    float distBetweenCircleCenterAndClosestPointOnLine = circleCenter.minus(lineEnd).modulus();
	    if (distBetweenCircleCenterAndClosestPointOnLine < circleRadius) {
	        float adjustedOriginToEndRadiusPlusEpsilon;
	        // When lineOrigin lies outside the circle the result is the entry point on the line;
	        // otherwise the closest point is pushed out to just beyond the radius.
	        if(endOfLinePlusRadius.modulus() > circleRadius) {
	            // The distance from the foot of the perpendicular back along the line to the circle
	            // edge is sqrt(r^2 - d^2), where d is the distance from the center to the line. For
	            // example, d = 3 and r = 5 give 4.
	            float originToCenter = endOfLinePlusRadius.modulus();
	            // By Pythagoras the squared center-to-line distance is the squared
	            // origin-to-center distance minus the squared projection length.
	            float perpendicularDistSquared = originToCenter * originToCenter - distanceFromProjectedIntersection * distanceFromProjectedIntersection;
	            // Math.max keeps rounding from making the square-root argument negative when the
	            // line only grazes the circle.
	            adjustedOriginToEndRadiusPlusEpsilon = (float) Math.sqrt(Math.max(0, circleRadius * circleRadius - perpendicularDistSquared));
	            // Steps back from the foot of the perpendicular by the half-chord, so a projection
	            // of 10 with a half-chord of 4 gives a point 6 units from lineOrigin.
	            return lineOrigin.plus(lineDirection.multiply((double) (distanceFromProjectedIntersection - adjustedOriginToEndRadiusPlusEpsilon)/lineDirection.modulus()));
	        } else {
	            Vector3D normal = lineEnd.minus(circleCenter);
	            normal.normalize();
	            // With the epsilon the returned point lies outside the circle, so the strict
	            // less-than-radius test above no longer holds for it.
	            normal.multiply(circleRadius+0.000001f);
	            normal.add(circleCenter);
	            //normal is at radius+EPSILON away from the circleCenter now
	            return normal;
	        }
	    }
	    return null;
	}
	
	/**
	 * Float-only variant that writes the pushed-out point into out when out is non-null. Example:
	 * segment (0,0)-(10,0), circle (4,3) radius 5: t = 40/10 = 4, closest point (4,0), squared
	 * distance 9 < 25, so the point is pushed along (0,-3) to (4,-2.000001) and true is returned.
	 */
	public static boolean collideLineCircle(float x1, float y1, float x2, float y2, float cx, float cy, float cr, Vector3D out) {
		float d_x=x2-x1;
		float d_y=y2-y1;
		float dLength=(float) Math.sqrt((d_x*d_x)+(d_y*d_y));
		 
		// t is the signed projection length in the same units as dLength, so it is compared with 0
		// and dLength rather than 0 and 1.
		float t=((cx-x1)*d_x+
			(cy-y1)*d_y)/dLength;

		//find closest point on line to center
		if (t<0) {x2=x1;y2=y1;} 
		else if (t>dLength) {x2=x2;y2=y2;} 
		else {x2=x1+d_x*t/dLength; y2=y1+d_y*t/dLength;}

		//gets the distance from the center to the interesction point
		d_x = cx - x2;
		d_y=cy-y2;

		// Compares squared lengths, so no square root is taken when there is no hit.
		if (d_x*d_x+d_y*d_y<cr*cr) {
			//collision happened: push the closest point out to radius + epsilon from the center
			d_x = x2 - cx;
			d_y = y2 - cy;
			float len = (float) Math.sqrt((d_x*d_x)+(d_y*d_y));

			float targetRadiusPlusEpsilon = cr + 0.000001f;

			// Scales the unit vector from center to closest point by radius plus epsilon and adds
			// the center back.
			x2 = d_x*targetRadiusPlusEpsilon/len + cx;
			y2 = d_y*targetRadiusPlusEpsilon/len + cy;
			
			if (out != null)
				out.change(x2, y2, 0);
			
			return true;
		}
		return false;
	}
	
	/**
	 * Delegates to collideLineCircleOld, so a non-null result is the shared collisionResult
	 * vector.
	 */
	public static Vector3D collideLineCircle(Vector3D lineOrigin, Vector3D lineEnd, Vector3D circleCenter, float circleRadius) {
	    return collideLineCircleOld(lineOrigin, lineEnd, circleCenter, circleRadius);
	}

	/**
	 * Same closest-point clamp as collideLineCircleOld, returning the squared center-to-segment
	 * distance. Example: segment (0,0)-(10,0) and center (12,3): t = 12 > 10, so the end (10,0) is
	 * used and the result is 4 + 9 = 13.
	 */
	public static float lineCircleDistanceSquared(Vector3D p1, Vector3D p2, Vector3D circleCenter, float circleRadius) {
		float d_x = p2.x - p1.x;
	    float d_y = p2.y - p1.y;
	    float dLength=(float) Math.sqrt((d_x*d_x)+(d_y*d_y));

	    float t=((circleCenter.x-p1.x)*d_x + (circleCenter.y-p1.y)*d_y)/dLength;
	    //find closest point on line to center
	    float x2;
	    float y2;

	    if (t<0) {x2=p1.x;y2=p1.y;}
	    else if (t>dLength) {x2=p2.x;y2=p2.y;}
	    else {x2=p1.x+d_x*t/dLength; y2=p1.y+d_y*t/dLength;}

	    return ((circleCenter.x - x2) * (circleCenter.x - x2) + (circleCenter.y - y2) * (circleCenter.y - y2));
	}

	/**
	 * Returns the closest point of segment p1-p2 pushed out to radius plus epsilon when it lies
	 * strictly inside the circle, else null; only x and y are read and z is written as 0.
	 */
	public static Vector3D collideLineCircleOld(Vector3D p1, Vector3D p2, Vector3D circleCenter, float circleRadius) {
        float d_x = p2.x - p1.x;
        float d_y = p2.y - p1.y;
        float dLength=(float) Math.sqrt((d_x*d_x)+(d_y*d_y));

        float t=((circleCenter.x-p1.x)*d_x + (circleCenter.y-p1.y)*d_y)/dLength;
        //find closest point on line to center
        float x2;
        float y2;

        if (t<0) {x2=p1.x;y2=p1.y;}
        else if (t>dLength) {x2=p2.x;y2=p2.y;}
        else {x2=p1.x+d_x*t/dLength; y2=p1.y+d_y*t/dLength;}

        if ((circleCenter.x - x2) * (circleCenter.x - x2) + (circleCenter.y - y2) * (circleCenter.y - y2) < circleRadius * circleRadius) {
            d_x = x2 - circleCenter.x;
            d_y = y2 - circleCenter.y;
            float len = (float) Math.sqrt((d_x*d_x)+(d_y*d_y));

            float targetRadiusPlusEpsilon = circleRadius + 0.000001f;

            x2 = d_x*targetRadiusPlusEpsilon/len + circleCenter.x;
            y2 = d_y*targetRadiusPlusEpsilon/len + circleCenter.y;

            // Writes into the shared static vector instead of allocating, so every hit returns the
            // same object.
            collisionResult.change(x2, y2, 0);

            return collisionResult;
        }

        return null;

    }
	
	/**
	 * Uses all three components. sol1 and sol2 are segment parameters where the line crosses the
	 * circle; for p1 (0,0,0), p2 (10,0,0), center (5,0,0), radius 1: A = 100, B = -100, C = 24, D
	 * = 400, roots 0.4 and 0.6, so true. A segment wholly inside the circle has both roots outside
	 * [0,1] and yields false.
	 */
	public static boolean collisionLineCircleOptimised(Vector3D p1, Vector3D p2, Vector3D circleCenter, float circleRadius) {
	    // Solve |p1 + t(p2 - p1) - center|^2 = r^2 for t and check whether a root lies on the segment
	    float nx = p2.x - p1.x;
	    float ny = p2.y - p1.y;
	    float nz = p2.z - p1.z;
	    float p1MinusCenterX = p1.x - circleCenter.x;
	    float p1MinusCenterY = p1.y - circleCenter.y;
	    float p1MinusCenterZ = p1.z - circleCenter.z;
	 
	    float A = nx*nx + ny*ny + nz*nz;
	    float B = 2 * (nx*p1MinusCenterX + ny*p1MinusCenterY + nz*p1MinusCenterZ);
	    float C = (p1MinusCenterX*p1MinusCenterX + p1MinusCenterY*p1MinusCenterY + p1MinusCenterZ*p1MinusCenterZ) - (circleRadius*circleRadius);
	    // A negative discriminant means the infinite line misses the circle entirely.
	    float D = B*B - 4*A*C;
	    
        if (D < 0) {
        	return false;
        } else {
        	float sqrtD = (float) Math.sqrt(D);
	        float sol1 = (-B - sqrtD)/(2*A);
	        float sol2 = (-B + sqrtD)/(2*A);
	        
	        if((sol1 >= 0 && sol1 <= 1) || (sol2 >= 0 && sol2 <= 1)) {
	        	return true;
	        }
        }
        
        return false;
	}
	
	/**
	 * Same quadratic test as collisionLineCircleOptimised written with vector operations;
	 * tangency, where D is exactly 0, counts when the single root lies in [0,1].
	 */
	public static boolean collisionLineCircle(Vector3D p1, Vector3D p2, Vector3D circleCenter, float circleRadius) {
	    // Solve |p1 + t(p2 - p1) - center|^2 = r^2 for t and check whether a root lies on the segment
		Vector3D n = p2.minus(p1);
		Vector3D p1MinusCenter = p1.minus(circleCenter);
	 
	    float A = n.dot(n);
	    float B = 2.0f * n.dot(p1MinusCenter);
	    float C = p1MinusCenter.dot(p1MinusCenter) - (circleRadius*circleRadius);
	    float D = B*B - 4*A*C;
	    
        if (D < 0) {
        	return false;
        } else {
        	float sqrtD = (float)Math.sqrt(D);
	        float sol1 = (-B - sqrtD)/(2.0f*A);
	        float sol2 = (-B + sqrtD)/(2.0f*A);
	        
	        if((sol1 >= 0 && sol1 <= 1) || (sol2 >= 0 && sol2 <= 1)) {
	        	return true;
	        }
        }
        
        return false;
	}
	
	/**
	 * Tests segment (r1,r2)-(r3,r4) against the four sides of the axis-aligned rectangle with
	 * corners (x1,y1) and (x2,y2), returning the crossing on the first side hit in the order y1
	 * edge, y2 edge, x1 edge, x2 edge, which need not be the crossing nearest the segment start;
	 * null when no side is crossed.
	 */
	public static Vector3D collisionLineRectange(float x1, float y1, float x2, float y2, float r1, float r2, float r3, float r4) {
		Vector3D v = collisionLineLine(x1, y1, x2, y1, r1, r2, r3, r4);
		if(v != null) {
			return v;
		}
		
		v = collisionLineLine(x1, y2, x2, y2, r1, r2, r3, r4);
		if(v != null) {
			return v;
		}
		
		v = collisionLineLine(x1, y1, x1, y2, r1, r2, r3, r4);
		if(v != null) {
			return v;
		}
		
		v = collisionLineLine(x2, y1, x2, y2, r1, r2, r3, r4);
		return v;
	}
	
	
	/**
	 * Parametric segment intersection: ua and ub locate the crossing along each segment, and both
	 * must lie in [0,1]. Example: (0,0)-(2,2) against (0,2)-(2,0) gives denom -8, nume_a -4 and
	 * nume_b -4, so ua = ub = 0.5 and the point (1,1).
	 */
	public static Vector3D collisionLineLine(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4)
	{
		float denom = (y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1);
		float nume_a = (x4 - x3) * (y1 - y3) - (y4 - y3) * (x1 - x3);
		float nume_b = (x2 - x1) * (y1 - y3) - (y2 - y1) * (x1 - x3);
		
		// Zero-length segments have no direction and are rejected before the division.
		if((x1 == x2 && y1 == y2) || (x3 == x4 && y3 == y4)) {
			return null;
		}
	 
		// A zero denom means parallel or collinear segments, which this version reports as no
		// intersection.
		if(denom != 0)
		{
			float ua = nume_a / denom;
			float ub = nume_b / denom;
	 
			if(ua >= 0 && ua <= 1 && ub >= 0 && ub <= 1)
			{
				return new Vector3D(x1 + (ua * (x2 - x1)), y1 + (ua * (y2 - y1)), 0);
			}
			else
			{
				return null;
			}
		}
 
		return null;
	}
	
	/**
	 * Tests whether moving point p1 to p2 crosses wall r1-r2 and fills a new wrapper with the
	 * distance from p1 to the wall, p1's side, the distance from p1 to where the infinite lines
	 * meet, and a slid position. Example: wall (0,0)-(10,0), p1 (2,1), p2 (4,-1), depth 1: unit
	 * r1-r2 is (-1,0), movement (2,-2) projects to -2, and collision becomes (4,1), the movement
	 * kept only along the wall.
	 */
	public static CollisionWrapper collisionLineLine(Vector3D p1, Vector3D p2, Vector3D r1, Vector3D r2, float maximumPenetrationDepth)
    {
        CollisionWrapper cW = new CollisionWrapper();

        cW.distance = minimum_distance(r1, r2, p1);

        // sign of the cross product tells which side of r1->r2 the point p1 lies on
        float D = (r2.x - r1.x) * (p1.y - r1.y) - (r2.y - r1.y) * (p1.x - r1.x);

        // D of exactly zero, p1 on the wall's line, counts as the left side.
        if (D < 0)
        {
            cW.blnLeftSide = false;
        }
        else
        {
            cW.blnLeftSide = true;
        }

        float denom = (r2.y - r1.y) * (p2.x - p1.x) - (r2.x - r1.x) * (p2.y - p1.y);
        float nume_a = (r2.x - r1.x) * (p1.y - r1.y) - (r2.y - r1.y) * (p1.x - r1.x);
        float nume_b = (p2.x - p1.x) * (p1.y - r1.y) - (p2.y - p1.y) * (p1.x - r1.x);
		
		// With a zero-length segment the wrapper returns with distance and side set, but collision
		// and originalCollisionDistance not assigned by this call.
		if((p1.x == p2.x && p1.y == p2.y) || (r1.x == r2.x && r1.y == r2.y)) {
			return cW;
		}
	 
        float ua = 0;
        float ub = 0;

		if(denom != 0)
		{
			ua = nume_a / denom;
			ub = nume_b / denom;

            Vector3D intersection = new Vector3D(p1.x + (p2.x - p1.x) * ua, p1.y + (p2.y - p1.y) * ua, 0);
            // Set whenever the lines are not parallel, even when the crossing lies outside either
            // segment.
            cW.originalCollisionDistance = (p1.minus(intersection)).modulus();
	 
			if(ua >= 0 && ua <= 1 && ub >= 0 && ub <= 1)
			{
                Vector3D r5 = r1.minus(r2);
                r5.normalize();
                float distance = (p2.minus(p1)).dot(r5);
                // maximumPenetrationDepth scales how much of the along-wall movement is kept; 0.5
                // would keep half of it.
                r5.multiply(distance * maximumPenetrationDepth);
				cW.collision = p1.plus(r5);
				
				return cW;
			}
		}
		else if (D == 0 || nume_b == 0)
		{
            // Parallel case: nume_a equals D, so this runs when p1 lies on the wall's line or
            // nume_b is zero, and applies the same slide.
            Vector3D r5 = r1.minus(r2);
            r5.normalize();
            float distance = (p2.minus(p1)).dot(r5);
            r5.multiply(distance * maximumPenetrationDepth);
			cW.collision = p1.plus(r5);
		}

        return cW;
    }

    /**
     * Inline-arithmetic variant of the Vector3D collisionLineLine that reuses the shared cWrap and
     * minimum_distance2's shared dResult, and sets blnHasCollision whenever it assigns collision.
     */
    public static CollisionWrapper collisionLineLine2(Vector3D p1, Vector3D p2, Vector3D r1, Vector3D r2, float maximumPenetrationDepth)
    {
        // Reset here because cWrap still holds the previous call's values.
        cWrap.originalCollisionDistance = 0;
        cWrap.blnHasCollision = false;
        cWrap.distance = minimum_distance2(r1, r2, p1);

        // sign of the cross product tells which side of r1->r2 the point p1 lies on
        float D = (r2.x - r1.x) * (p1.y - r1.y) - (r2.y - r1.y) * (p1.x - r1.x);

        if (D < 0)
        {
            cWrap.blnLeftSide = false;
        }
        else
        {
            cWrap.blnLeftSide = true;
        }

        float denom = (r2.y - r1.y) * (p2.x - p1.x) - (r2.x - r1.x) * (p2.y - p1.y);
        float nume_a = (r2.x - r1.x) * (p1.y - r1.y) - (r2.y - r1.y) * (p1.x - r1.x);
        float nume_b = (p2.x - p1.x) * (p1.y - r1.y) - (p2.y - p1.y) * (p1.x - r1.x);

        //Detect zero length lines
        if((p1.x == p2.x && p1.y == p2.y) || (r1.x == r2.x && r1.y == r2.y)) {
            return cWrap;
        }

        float ua = 0;
        float ub = 0;

        if(denom != 0)
        {
            ua = nume_a / denom;
            ub = nume_b / denom;

            float x = p1.x + (ua * (p2.x - p1.x));
            float y = p1.y + (ua * (p2.y - p1.y));
            float z = 0;

            float xDiff = p1.x - x;
            float yDiff = p1.y - y;
            // The intersection's z is taken as 0, so a nonzero p1.z adds to this distance.
            float zDiff = p1.z - z;

            cWrap.originalCollisionDistance = (float)Math.sqrt(xDiff * xDiff + yDiff * yDiff + zDiff * zDiff);

            if(ua >= 0 && ua <= 1 && ub >= 0 && ub <= 1)
            {
                float xSub = r1.x - r2.x;
                float ySub = r1.y - r2.y;
                float zSub = r1.z - r2.z;
                float length = (float)Math.sqrt(xSub * xSub + ySub * ySub + zSub * zSub);

                float nx = xSub / length;
                float ny = ySub / length;
                float nz = zSub / length;

                xSub = p2.x - p1.x;
                ySub = p2.y - p1.y;
                zSub = p2.z - p1.z;

                float distance = xSub * nx + ySub * ny + zSub * nz;

                x = p1.x + nx * distance * maximumPenetrationDepth;
                y = p1.y + ny * distance * maximumPenetrationDepth;
                z = p1.z + nz * distance * maximumPenetrationDepth;

                cWrap.blnHasCollision = true;
                // Updates the existing collision vector in place; the parallel branch below
                // instead replaces cWrap.collision with a new vector.
                cWrap.collision.change(x, y, z);

                return cWrap;
            }
        }
        else if (D == 0 || nume_b == 0)
        {
            Vector3D r5 = r1.minus(r2);
            r5.normalize();
            float distance = (p2.minus(p1)).dot(r5);
            r5.multiply(distance * maximumPenetrationDepth);
            cWrap.collision = p1.plus(r5);
            cWrap.blnHasCollision = true;
        }

        return cWrap;
    }

    /**
     * Distance from p to segment v-w in three dimensions, written into the shared dResult;
     * adjacent is true only when the perpendicular foot lies on the segment. Example with v
     * (0,0,0), w (10,0,0): p (3,4,0) gives t = 0.3, projection (3,0,0), distance 4, adjacent true;
     * p (-3,4,0) gives t < 0, distance 5 to v, adjacent false.
     */
    public static DistanceResult minimum_distance2(Vector3D v, Vector3D w, Vector3D p) {
        //We need to know if the intersection isn't behind the v or w coordinate.
        float N = (float)Math.sqrt((w.x - v.x) * (w.x - v.x) + (w.y - v.y) * (w.y - v.y) + (w.z - v.z) * (w.z - v.z));
        // length_squared is zero only when v and w coincide, which the next test handles before
        // dividing by it.
        float length_squared = N * N;

        if(length_squared == 0.0)
        {
			// v == w case
			dResult.distance = (float)Math.sqrt((v.x - p.x) * (v.x - p.x) + (v.y - p.y) * (v.y - p.y) + (v.z - p.z) * (v.z - p.z));
			dResult.adjacent = false;
			return dResult;
		}
		
		// Consider the line extending the segment, parameterized as v + t (w - v).
		// We find projection of point p onto the line. 
		// It falls where t = [(p-v) . (w-v)] / |w-v|^2
        float nX = w.x - v.x;
        float nY = w.y - v.y;
        float nZ = w.z - v.z;

        float t = ((p.x - v.x) * nX + (p.y - v.y) * nY + (p.z - v.z) * nZ) / length_squared;
		if (t < 0.0)
        {
            dResult.distance = (float)Math.sqrt((v.x - p.x) * (v.x - p.x) + (v.y - p.y) * (v.y - p.y) + (v.z - p.z) * (v.z - p.z));
            dResult.adjacent = false;
            return dResult;
		}	
		else if (t > 1.0)
        {
            dResult.distance = (float)Math.sqrt((w.x - p.x) * (w.x - p.x) + (w.y - p.y) * (w.y - p.y) + (w.z - p.z) * (w.z - p.z));
            dResult.adjacent = false;
            return dResult;
		}

        nX = (w.x - v.x) * t;
        nY = (w.y - v.y) * t;
        nZ = (w.z - v.z) * t;

        float pX = nX + v.x;
        float pY = nY + v.y;
        float pZ = nZ + v.z;

        nX = (float)Math.sqrt((pX - p.x) * (pX - p.x) + (pY - p.y) * (pY - p.y) + (pZ - p.z) * (pZ - p.z));
        dResult.distance = nX;
        dResult.adjacent = true;
        return dResult;
	}
	
	/**
	 * Allocating counterpart of minimum_distance2 built on Vector3D operations, so each call
	 * returns a fresh DistanceResult that later calls leave unchanged.
	 */
	private static DistanceResult minimum_distance(Vector3D v, Vector3D w, Vector3D p) {
		// Return minimum distance between line segment vw and point p
        final float N = w.minus(v).modulus();
        final float length_squared = (N*N);
        DistanceResult result = new DistanceResult();

		if(length_squared == 0.0)
        {
			// v == w case
			result.distance = v.minus(p).modulus();
			result.adjacent = false;
			return result;
		}
		
		// Consider the line extending the segment, parameterized as v + t (w - v).
		// We find projection of point p onto the line. 
		// It falls where t = [(p-v) . (w-v)] / |w-v|^2
        double t = (p.minus(v)).dot(w.minus(v)) / length_squared;
		
		if (t < 0.0)
        {
            result.distance = v.minus(p).modulus();
            result.adjacent = false;
            return result;
		}	
		else if (t > 1.0)
        {
            result.distance = w.minus(p).modulus();
            result.adjacent = false;
            return result;
		}	
		
		Vector3D tValue = (w.minus(v)).multiply(t);
		Vector3D projection = v.plus(tValue);
        result.distance = projection.minus(p).modulus();
        result.adjacent = true;
        return result;
	}

    /**
     * Runs easeIn over the first half of d covering half of c, then easeOut over the second half
     * starting from b + c/2; at t = d/2 both halves give b + c/2, so the curve is continuous.
     */
    public static float easeInAndOut(float t, float b, float c, float d) {
        if(t < d/2.0f)
        {
            return easeIn(t, b, c/2.0f, d/2.0f);
        }
        else
        {
            return easeOut(t - d/2.0f, b + c/2.0f, c/2.0f, d/2.0f);
        }
    }

    /**
     * Here c is the turning value, not a change: the first half of each period d eases out from b
     * to c, the second half eases in from c back to b, and t % d repeats this for any t.
     */
    public static float bounce(float t, float b, float c, float d)
    {
        t %= d;
        if(t > d / 2)
        {
            return easeIn(t - d/2, c, b - c, d/2);
        }
        else
        {
            return easeOut(t, b, c - b, d/2);
        }
    }
	
	/**
	 * Taking the square root of a uniform number as the radius fraction spreads points evenly over
	 * the disc's area instead of bunching them near the middle; the point is relative to (0,0).
	 */
	public static PointF randomPointInCircle(float radius)        
    {
        float t = (float) (Math.random() * 360.0);

        float r = radius * (float) Math.sqrt((float) Math.random());

        float x = (float) (r * Math.cos(t));
        float y = (float) (r * Math.sin(t));
        
        return new PointF(x, y);
    }

	/**
	 * Exclusive at both ends and accepts the bounds in either order: isBetween(5, 10, 0) is true,
	 * isBetween(0, 0, 10) is false.
	 */
	public static boolean isBetween(float value, float min, float max) {
		if((value > min && value < max) || (value > max && value < min)) {
			return true;
		}
		
		return false;
	}
	
	//returns true if the circle (center: circleCenter, radius: circleRadius) intersects with
	//the line through lineStart and lineEnd.
	//Out v2s values are only accessed if an intersection occurs.
	//v2Output will hold first intersection point, and v2OutputSecond will hold 2nd intersection point
	public static boolean interceptOnCircle(Vector3D lineStart, Vector3D lineEnd, Vector3D circleCenter, float circleRadius, Vector3D v2Output, Vector3D v2OutputSecond) {
	    //circle: (x - h)squared + (y - k)squared = r squared
	    //line: y = m*x + b

        lineStart = new Vector3D(lineStart.x - circleCenter.x, lineStart.y - circleCenter.y, 0);
        // Together with the line above, shifts both points so the circle sits at the origin, using
        // new vectors so the caller's arguments stay unchanged.
        lineEnd = new Vector3D(lineEnd.x - circleCenter.x, lineEnd.y - circleCenter.y, 0);

	    float m = (lineEnd.y - lineStart.y) / (lineEnd.x - lineStart.x); //slope
	    float b = lineStart.y - m*lineStart.x; //y intercept of line

	    //get discriminant
	    float d = (float) (Math.pow(circleRadius, 2) * Math.pow(m, 2) + Math.pow(circleRadius, 2) - Math.pow(b, 2));
	    // Substituting y = m x + b into x² + y² = r² gives (1 + m²) x² + 2 m b x + b² - r² = 0,
	    // whose quarter discriminant is the d above.
	    if (d < 0) {
	        //line doesn't hit circle at all
	        return false;
	    }

	    //get two points of intersection
        float x1 = (float)((-m*b + Math.sqrt(d))/(Math.pow(m, 2)+1));
        float x2 = (float)((-m*b - Math.sqrt(d))/(Math.pow(m, 2)+1));
        // Adding the center back undoes the shift, giving points in the caller's coordinates.
        v2Output.change(circleCenter.x + x1, m * x1 + b + circleCenter.y, 0);
        v2OutputSecond.change(circleCenter.x + x2, m * x2 + b + circleCenter.y, 0);

	    return true;
	}

	/**
	 * Quintic ease-in returning b + c·(t/d)^5, so at half the duration only 1/32 of c has been
	 * covered.
	 */
	public static float easeIn(float t, float b, float c, float d) {
		t /= d;
		float tSquared = t * t;
		return b + c * (t * tSquared * tSquared);
	}

	/**
	 * Quadratic in-out: t is rescaled to half-durations, the first half follows c/2·t² and the
	 * second mirrors it; t = d/4 gives b + c/8 and t = d gives b + c.
	 */
	public static float easeInOutQuad(float t, float b, float c, float d) {
	    if ((t/=d/2) < 1) return c/2*t*t + b;
	    return -c/2 * ((--t)*(t-2) - 1) + b;
	}

	/**
	 * Quintic ease-out mirroring easeIn: at half the duration 31/32 of c has been covered.
	 */
	public static float easeOut(float t, float b, float c, float d) {
		t /= d;
		float tSquared = t * t;
		float tCubed = tSquared * t;
		// expanded form of (t-1)^5 + 1
		return b + c * (tCubed * tSquared + -5.0f * tSquared * tSquared + tCubed * 10.0f + tSquared * -10.0f + t * 5.0f);
	}
	
	/**
	 * Straight interpolation from b at t = 0 to b + c at t = d, continuing past that range for t
	 * outside [0, d].
	 */
	public static float linearScale(float t, float b, float c, float d) {
		float percentOfD = t / d;

        return b + c * percentOfD;
	}
}
