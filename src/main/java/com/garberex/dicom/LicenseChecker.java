/*
 * Decides whether the program may keep running, using a key resource loaded from the classpath.
 * checkLicense reads /jdt.key, turns it into an expiry time with readKey, and checks that time
 * with isValid. If the result is invalid, it prints an expiry message and ends the JVM with status
 * 0. Until checkLicense overwrites it, the constructor's Long.MAX_VALUE counts as unlimited.
 */
package com.garberex.dicom;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

class LicenseChecker
{

	private long modulus;
	private long expiry;

	LicenseChecker()
	{
		modulus = 122L;
		expiry = Long.MAX_VALUE;
	}

	// each of the 19 lines of the key contributes one digit of the expiry time
	private long readKey(InputStream inputstream)
	{
		// Any failure returns 0, which isValid rejects. This covers a missing resource, where the
		// reader is handed null, fewer than 19 lines, where readLine returns null, and a line that
		// is not a number.
		long l = 0L;
		try
		{
			BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(inputstream));
			for (int i = 0; i < 19; i++)
			{
				long l1 = Long.parseLong(bufferedreader.readLine());
				// Each line is reduced modulo the modulus and then added to ten times the running
				// total.
				l1 %= modulus;
				l = 10L * l + l1;
			}

		} catch (Throwable _ex)
		{
			return 0L;
		}
		return l;
	}

	/**
	 * Divides the remaining milliseconds by the constant to get the whole number of days shown in
	 * the message, truncating toward zero.
	 */
	private long daysLeft()
	{
		return (expiry - System.currentTimeMillis()) / 0x5265c00L;
	}

	/**
	 * Long.MAX_VALUE is always valid and 0 is never valid. Any other value is valid only while it
	 * is still in the future, and in that case the days left are printed.
	 */
	private boolean isValid()
	{
		if (expiry == Long.MAX_VALUE)
			return true;
		if (expiry == 0L)
			return false;
		if (expiry > System.currentTimeMillis())
		{
			System.out.println((new StringBuffer())
					.append("Your evaluation copy expires in ").append(daysLeft()).append(" days.").toString());
			return true;
		} else
		{
			return false;
		}
	}

	private void showExpired()
	{
		System.out.println((new StringBuffer()).append("Your evaluation copy of ").append(Jdt.getVersion())
				.append(" has expired.").toString());
		System.out.println("Please contact the vendor (www.vendor.example) for a license.");
	}

	void checkLicense()
	{
		InputStream inputstream = getClass().getResourceAsStream("/jdt.key");
		expiry = readKey(inputstream);
		if (!isValid())
		{
			showExpired();
			System.exit(0);
		}
	}
}
