/*
 * Prints the current date and time in Date's default string form.
 */
import java.util.Date;

public class SimpleGetDate
{
	public static void main(String[] args) throws Exception
	{
	
		System.out.println(new Date().toString());
	}
}
