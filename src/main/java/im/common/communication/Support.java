package im.common.communication;

import im.common.ProgramError;

import java.util.regex.Pattern;

public class Support
{
   private static String _supportEmail = "support@mail.example";

   public static void notify(String subject, String body)
   {
      Mail.to(_supportEmail).subject(subject).body(body).sendPlain();
   }

   public static void setEmailAddress(String emailAddress)
   {
      if (!Pattern.matches("^\\w+@\\w+(\\.\\w+)+", emailAddress))
         throw ProgramError.withMessage("Invalid email address: " + emailAddress);
      _supportEmail = emailAddress;
   }

   private Support() { }
}
