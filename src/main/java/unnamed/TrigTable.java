package unnamed;

import java.io.DataInputStream;
import java.util.Random;

/*******************************************************************************
 * TrigTable class: integer sine/cosine lookup in whole degrees, integer square
 * root and a random source.
 *
 *******************************************************************************/
public final class TrigTable
{
    // Store sine values
    public short[] sinTable=new short[90];
    // Store cosine values
    public short[] cosTable=new short[90];
    // False when the sin/cos tables could not be read
    public boolean available=true;
    /**
     * The tables cover 0 to 89 degrees only; other angles come from quadrant symmetry.
     */
    public Random random;

    /**
     * TrigTable constructor reads the sin/cos values from resources.
     */
    public TrigTable()
    {
        DataInputStream sin=null;
        DataInputStream cos=null;
        try
        {
            sin=new DataInputStream(this.getClass().getResourceAsStream("/sincos/sin.int"));
            cos=new DataInputStream(this.getClass().getResourceAsStream("/sincos/cos.int"));
            for (int i=0;i<90;i++)
            {
                sinTable[i]=sin.readShort();
                cosTable[i]=cos.readShort();
            }
        }
        catch (Exception e)
        {
            // From then on, sin and cos return 0 for every angle.
            available=false;
            System.out.println("Sincos is not av!!!");
        }
        // Both streams are closed on either path; one that did not open is skipped.
        try { sin.close(); } catch (Exception e) {}
        try { cos.close(); } catch (Exception e) {}
        random=new Random(System.currentTimeMillis());
    }

    /**
     * Function that returns the suggested sin fo an integer angle value.
     * @param a The angle to find sine.
     * @return sine is returned.
     */
    public final int sin(short a)
    {
        if (!available)
            return 0;

        // Brings the angle into 0..359; for example -30 becomes 330.
        while (a<0)
            a+=360;
        while (a>=360)
            a-=360;

         if (a<90)
             return sinTable[a];
         // For 90..179, sin(a) = cos(a-90); for example sin(120) reads cosTable[30].
         if (a<180)
             return cosTable[a-90];
         if (a<270)
             return -sinTable[a-180];
         if (a>=270)
             return -cosTable[a-270];

         return 0;
     }

    /**
     * Function that returns the suggested cosine fo an integer angle value.
     * @param a The angle to find cosine.
     * @return cosine is returned.
     */
    public final int cos(short a)
    {
        if (!available)
            return 0;

        while (a<0)
            a+=360;
        while (a>=360)
            a-=360;

        if (a<90)
            return cosTable[a];
        // For 90..179, cos(a) = -sin(a-90); for example cos(100) is -sinTable[10].
        if (a<180)
            return -sinTable[a-90];
        if (a<270)
            return -cosTable[a-180];
        if (a>=270)
            return sinTable[a-270];

        return 0;
    }

    /**
     * Function that returns the nearest angle in degrees,
     * given an integer sinus value.
     * @param arg A sine value
     * @return The angle
     */
    public final int nearestAngleIndex(int arg)
    {
        // The search assumes sinTable rises with its index. The result lies between -89 and 89,
        // and anything above sinTable[89] gives 89.
        int sgn=1;

        /* if argument is negative multiply the return value by minus one, ... */
        if (arg<0)
        {
            arg=-arg;
            sgn=-1;
        }
        /* Perform a classic binary search over the sin table of integers
           untill the two nearest to arg values are found (the lower &
           upper respectively). The return value corespond to the nearest.
         */
        int lower=0;
        int upper=sinTable.length-1;
        /* Loop until the lower & upper bound are adjacent */
        while ((upper-lower)>1)
        {
            int midA=(upper+lower)>>1;

            if (arg<sinTable[midA])
                upper=midA;
            else if (arg>sinTable[midA])
                lower=midA;
            else
                return sgn*midA;
        }

        /* Find out the nearest */

        if (abs(arg-sinTable[lower])<abs(arg-sinTable[upper]))
            return sgn*lower;
        else
            return sgn*upper;
    }
    /**
     * Function that returns an approximated integer square root.
     * @param arg A non-negative value
     * @return The approximated square root
     */
    public static int sqrt(int arg)
    {
        int root=arg;
        int mid=arg;

        // Negative input throws; zero returns 0 right away.
        if (arg<0)
            throw new ArithmeticException("argument of SQRT() less then zero: "+arg);

        if (arg==0)
            return 0;

    /*
     * Pick a starting estimate from the magnitude of the argument
     */

        if ((arg&0xFFFF0000)!=0)
        {
            if ((arg&0xFF000000)!=0)
                mid = 0x3FFF;
            else
                mid = 0x03FF;
        }
        else
        {
            // Inputs from 1 to 4 keep the input itself as the start estimate.
            if ((arg&0x0000FF00)!=0)
                mid = 0x003F;
            else

            if (arg>4)
                mid = 0x0007;
        }

    /*
     * Newton's approximation, rounding each half up, until the
     * estimate stops decreasing
     */

        while (true)
        {
            // For arg=10: 7 goes to 4, then 3, and then stays at 3, which ends the loop.
            int sum=arg/mid+mid;
            mid=(sum>>1)+(sum&0x1);
            if (root<=mid)
                break;
            root=mid;
        }

    /*
     * Step down when the argument is exactly root*(root-1)
     */

        if ((arg/root == root-1) && (arg%root == 0))
            root--;

        return root;
    }

    public static int abs(int x)
    {
        if (x<0) return -x;

        return x;
    }

    public final int randomInt(int a)
    {
        // The result is between 0 and |a|-1. An a of 0 throws ArithmeticException.
        return abs(random.nextInt()%a);
    }
}
