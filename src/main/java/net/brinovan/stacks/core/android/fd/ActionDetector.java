/*
 * Keeps a short history of face measurements (total face area plus summed horizontal and vertical
 * centres) and reports a movement word when the newer half of that history differs from the older
 * half by more than 25%. Each getAction call appends a timestamped sample, drops at most one stale
 * sample, then compares the averages of the two halves. A zero area means no face and clears the
 * history, so detection starts over.
 */
package net.brinovan.stacks.core.android.fd;

import java.util.LinkedList;

public class ActionDetector
{
    private static final float MOVEMENT_THRESHOLD = 0.25f;
    private static final int MOVEMENT_PERIOD = 2000;
    
    class Stat
    {
        public long time;
        public float area;
        public float horizontal;
        public float vertical;
    }
    private LinkedList<Stat> stats;

    public ActionDetector()
    {
        stats = new LinkedList<Stat>();
    }
    
    public String getAction(float area, float horizontal, float vertical)
    {
        Stat s = new Stat();
        s.time = System.currentTimeMillis();
        s.area = area;
        s.horizontal = horizontal;
        s.vertical = vertical;
        stats.add(s);
        
        // Only the single oldest entry is removed per call, so after a pause several entries older
        // than two seconds drain out one per call.
        if(s.time - stats.getFirst().time > MOVEMENT_PERIOD)
            stats.removeFirst();
        
        int c = stats.size();
        if(area == 0)
        {
            stats.clear();
        } else if(c > 4)
        {
            // With c = 5 the older half is indices 0..1 and the newer half 2..4; c > 4 keeps both
            // halves non-empty, so the averages never divide by zero.
            float a0 = averageArea(0, c / 2);
            float a1 = averageArea(c / 2, c);
            float h0 = averageHorizontal(0, c / 2);
            float h1 = averageHorizontal(c / 2, c);
            float v0 = averageVertical(0, c / 2);
            float v1 = averageVertical(c / 2, c);
            // Area is checked first, so forward/back win over sideways moves: a0 = 100 and a1 =
            // 130 exceed 100 * 1.25 = 125 and give "forward".
            if(a1 > a0 * (1.0f + MOVEMENT_THRESHOLD))
                return "forward";
            if(a1 < a0 * (1.0f - MOVEMENT_THRESHOLD))
                return "back";
            if(h1 > h0 * (1.0f + MOVEMENT_THRESHOLD))
                return "right";
            if(h1 < h0 * (1.0f - MOVEMENT_THRESHOLD))
                return "left";
            if(v1 > v0 * (1.0f + MOVEMENT_THRESHOLD))
                return "down";
            if(v1 < v0 * (1.0f - MOVEMENT_THRESHOLD))
                return "up";
        }
        
        return null;
    }
    
    /**
     * Averages over the half-open range [b, e); the caller must pass e > b, and get(i) on a
     * LinkedList walks the list each time.
     */
    public float averageArea(int b, int e)
    {
        float a = 0;
        for(int i = b; i < e; i++)
            a += stats.get(i).area;
        return a / (e - b);
    }
    
    public float averageHorizontal(int b, int e)
    {
        float a = 0;
        for(int i = b; i < e; i++)
            a += stats.get(i).horizontal;
        return a / (e - b);
    }
    
    public float averageVertical(int b, int e)
    {
        float a = 0;
        for(int i = b; i < e; i++)
            a += stats.get(i).vertical;
        return a / (e - b);
    }
    
}
