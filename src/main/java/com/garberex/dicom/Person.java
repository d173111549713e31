package com.garberex.dicom;

/**
  A <CODE>Person</CODE> is a container for the <CODE>toString</CODE>
  functions of a VR with ValueRepresentation <I>PN</I>.
*/

public class Person
{
  /**
    Family names concatenated from left to right.
  */

   public String familyName = "";

  /**
    Given names concatenated from left to right.
  */

  public String givenName = "";

  /**
    Middle names concatenated from left to right.
  */

  public String middleName = "";

  /**
    Name prefixes concatenated from left to right.
  */

  public String prefix = "";

  /**
    Name suffixes concatenated from left to right.
  */

  public String suffix = "";

  /**
    Constructs a new <CODE>Person</CODE> from a DICOM string.

    @param PNString The person name string to be converted to a person.
  */

  public Person(String PNString)
  {
    // A null PNString throws NullPointerException at the first indexOf.
    int index;


   /*
    * The string is split on '^' characters. Each part of the result
    * string is assigned to the corresponding component of name string
    * depending on the order of the parts.
    */

    int start = 0;
    int end = 0;

   /*
    * Find the family name.
    */

     if ((index = PNString.indexOf("^")) != -1)
     {
       // Components fill in the order family, given, middle, prefix, suffix; any that are missing
       // stay "".
       familyName = PNString.substring(0, index);

       start = index + 1;

         if ((end = PNString.indexOf("^", start)) != -1)
         {
           givenName = PNString.substring(start, end);

             if ((start = end + 1) != 0)
             {
                if ((end = PNString.indexOf("^", start)) != -1)
                {
                  middleName = PNString.substring(start, end);

                    if ((start = end + 1) != 0)
                    {
                      if ((end = PNString.indexOf("^", start)) != -1)
                      {
                        prefix = PNString.substring(start, end);
                        // Everything after the fourth '^' becomes the suffix, so "A^B^C^D^E^F"
                        // gives the suffix "E^F".
                        suffix = PNString.substring(end + 1);
                      } /* if prefix/suffix separator */

                        else prefix = PNString.substring(start);
                    } /* if start != 0 <- prefix */
                } /* if middlename separator */

                  else middleName = PNString.substring(start);
             } /* if start != 0 <- middlename */
         } /* if given name separator */

           else givenName = PNString.substring(start);
     } /* if last name separator */

       else familyName = PNString;
  } /* ctor */

  /**
    Converts the person name into a human readable string.

    @return The person name as a human string.
  */

  public String toString() {
    // Example: "A^B^C^D^E" becomes "D B C A, E".
    String returnString = "";

    if (!prefix.equals("")) returnString += prefix + " ";

    if (!givenName.equals("")) returnString += givenName + " ";

    if (!middleName.equals("")) returnString += middleName + " ";

    returnString += familyName;

      if (!suffix.equals("")) returnString += ", " + suffix;

      return returnString;
    } /* toString */

    public String toDICOMString()
    {
        return joinComponents('^');
    } /* toDICOMString */

    /**
     * Same as toDICOMString, but with a separator chosen by the caller.
     */
    String format(char separator)
    {
        return joinComponents(separator);
    }

    String joinComponents(char separator)
    {
        // Trailing empty components are dropped but inner ones are kept: family "A" with only
        // middle "C" gives "A^^C".
        String result = familyName;

        if ((!givenName.equals("")) ||
            (!middleName.equals("")) ||
            (!prefix.equals("")) ||
            (!suffix.equals("")))
        {
            result += separator + givenName;
        }

        if ((!middleName.equals("")) ||
            (!prefix.equals("")) ||
            (!suffix.equals("")))
        {
            result += separator + middleName;
        }

        if ((!prefix.equals("")) || (!suffix.equals("")))
        {
            result += separator + prefix;
        }

        if (!suffix.equals(""))
        {
            result += separator + suffix;
        }

        return result;
    }

} /* class Person */
