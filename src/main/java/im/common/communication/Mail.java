/*
 * Mail delivery goes through a fluent builder: `from` (optional), then `to`, then `subject`
 * (optional), then `body`, then `sendPlain` or `sendHtml`. Each step returns a narrower interface,
 * so the compiler enforces this order. Sending hands the fields to whichever handler is on top of
 * a static, process-wide stack. `RealMail` sits at the bottom and delivers over SMTP with
 * JavaMail. `trap()` pushes an in-memory `MailTrap` that captures messages until it is released,
 * and releases must happen in reverse order of creation.
 */
package im.common.communication;

import im.common.Ensure;
import im.common.Habitat;
import im.common.ProgramError;
import im.common.immutable.ImmutableStack;
import im.common.logs.Log;
import im.common.testing.TestBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Ignore;
import org.junit.Test;

public class Mail
{
   /**
    * Extends `MailBuilderTo` so a chain may skip `from` and keep the default sender.
    */
   public interface MailBuilderFromOrTo extends MailBuilderTo
   {
      MailBuilderTo from(String sender);
   }

   /**
    * Final stage of the chain; the two methods differ only in the content type `RealMail` sets.
    */
   public interface MailBuilderSender
   {
      void sendHtml();
      void sendPlain();
   }

   public interface MailBuilderBody
   {
      MailBuilderSender body(String body);
   }

   /**
    * Calling `body` directly skips `subject`, which leaves the empty subject set by the
    * `MailBuilder` constructor.
    */
   public interface MailBuilderSubjectOrBody extends MailBuilderBody
   {
      MailBuilderBody subject(String subject);
   }

   public interface MailBuilderTo
   {
      MailBuilderSubjectOrBody to(String recipient);
   }

   /**
    * Receives every message `sendMail` dispatches while this handler is on top of
    * `_currentHandlers`.
    */
   public interface MailHandler
   {
      void send(String sender, String target, String subject, String body, boolean isHtml);
   }

   /**
    * Captures messages in memory instead of delivering them. Obtain one through `Mail.trap()` and
    * release it with `releaseTrap()` once checks are done, or all later mail keeps landing here.
    */
   public static class MailTrap implements MailHandler
   {
      public static class TrappedMessage
      {
         public final String body;
         public final String sender;
         public final String subject;
         public final String target;

         public TrappedMessage(String sender, String target, String subject, String body)
         {
            this.target = target;
            this.sender = sender;
            this.subject = subject;
            this.body = body;
         }
      }

      /**
       * Guarded by its own monitor because senders on any thread add to it while `count` and
       * `first` read it.
       */
      private final List<TrappedMessage> _messages = new ArrayList<>();

      public int count()
      {
         synchronized(_messages)
         {
            return _messages.size();
         }
      }

      /**
       * `ArrayList.get(0)` throws `IndexOutOfBoundsException` when nothing has been trapped yet.
       */
      public TrappedMessage first()
      {
         synchronized (_messages)
         {
            return Ensure.notNull(_messages.get(0));
         }
      }

      /**
       * Succeeds only if this trap is currently the top handler; otherwise `Mail.release` throws
       * and the stack is unchanged.
       */
      public void releaseTrap()
      {
         Mail.release(this);
      }

      @Override
      public void send(String sender, String target, String subject, String body, boolean isHtml)
      {
         synchronized (_messages)
         {
            // The `isHtml` flag is not recorded; `TrappedMessage` keeps only the four strings.
            _messages.add(new TrappedMessage(sender, target, subject, body));
         }
      }
   }

   public static class Tests extends TestBase
   {
      /**
       * Goes to whatever handler is on top, so without an active trap it reaches `RealMail` and
       * real SMTP.
       */
      @Test @Ignore public void testmail()
      {
         to("recipient@mail.example").subject("a test of java mail api").body("blah blah blah").sendPlain();
         to("recipient@mail.example").subject("a test of java mail api").body("<html><body><h1>OMG</h1></body></html>").sendHtml();
      }
   }

   /**
    * A single mutable object implements every stage; each setter stores its field and returns
    * `this` typed as the next stage. A new one is created per chain, so builders are never shared.
    */
   private static class MailBuilder implements MailBuilderFromOrTo, MailBuilderSubjectOrBody, MailBuilderSender
   {
      String _body;
      /**
       * Default sender: the application name with spaces removed, used as the local part. For
       * example, "My App" becomes "MyApp" at the fixed domain.
       */
      String _from = Habitat.applicationName().replace(" ", "") + "@mail.example";
      String _subject;
      String _to = "error@mail.example";

      /**
       * Subject and body start empty so a chain that skips `subject` still sends a non-null
       * subject.
       */
      public MailBuilder()
      {
         _subject = "";
         _body = "";
      }

      @Override
      public MailBuilderSender body(String body)
      {
         _body = body;
         return this;
      }

      @Override
      public MailBuilderTo from(String sender)
      {
         _from = sender;
         return this;
      }

      /**
       * Fields are read only now, and the handler is chosen at this moment, not when the builder
       * was created.
       */
      private void send(boolean isHtml)
      {
         Mail.sendMail(_from, _to, _subject, _body, isHtml);
      }

      @Override
      public void sendHtml()
      {
         send(true);
      }

      @Override
      public void sendPlain()
      {
         send(false);
      }

      @Override
      public MailBuilderBody subject(String subject)
      {
         _subject = subject;
         return this;
      }

      @Override
      public MailBuilderSubjectOrBody to(String recipient)
      {
         _to = recipient;
         return this;
      }
   }

   /**
    * The bottom handler on the stack. Its private constructor means only `Mail`'s static
    * initializer creates it.
    */
   static class RealMail implements MailHandler
   {
      private RealMail() { }

      @Override
      public void send(String sender, String target, String subject, String body, boolean isHtml)
      {
         try
         {
            // A new session is built for every message, so changed system properties take effect
            // on the next send.
            Session mailSession = sessionGodaddy();

            Message simpleMessage = new MimeMessage(mailSession);

            //setting sender
            InternetAddress fromAddress = new InternetAddress(sender);
            simpleMessage.setFrom(fromAddress);

            //setting recipient
            InternetAddress toAddress = new InternetAddress(target);
            simpleMessage.setRecipient(Message.RecipientType.TO, toAddress);

            simpleMessage.setSubject(subject);
            // Both variants declare UTF-8, so non-ASCII bodies are encoded consistently.
            String type = isHtml ? "text/html; charset=utf-8"  : "text/plain; charset=utf-8";
            simpleMessage.setContent(body, type);

            Transport.send(simpleMessage);
         }
         catch (Exception theException)
         {
            Log.error(theException, "Error sending mail");
            throw ProgramError.insteadOf(theException);
         }
      }

      /**
       * Host and port come from JVM system properties when set, otherwise from the built-in
       * defaults. STARTTLS and SMTP authentication are always enabled.
       */
      private Session sessionGodaddy()
      {
         Properties props = new Properties();
         props.setProperty("mail.smtp.host", System.getProperty("mail.smtp.host", "smtpout.asia.secureserver.net"));
         props.setProperty("mail.smtp.port", System.getProperty("mail.smtp.port", "80"));
         props.setProperty("mail.smtp.starttls.enable","true");
         props.setProperty("mail.smtp.auth","true");

         Authenticator authenticator = simpleAuthenticator("mailout@mail.example" , "CHANGE_ME");

         Session mailSession = Ensure.notNull(Session.getInstance(props, authenticator));
         return mailSession;
      }

      /**
       * The session gets the same credentials object every time it asks for authentication.
       */
      private Authenticator simpleAuthenticator(String user, String password)
      {
         final PasswordAuthentication result = new PasswordAuthentication(user, password);

         return new Authenticator()
         {
            @Override
            protected PasswordAuthentication getPasswordAuthentication()
            {
               return result;
            }
         };
      }
   }

   /**
    * Guards every read and replacement of `_currentHandlers`.
    */
   private static Object _lockObject = new Object();
   /**
    * Immutable stack whose top handles all mail. Pushes and pops replace the whole reference under
    * `_lockObject`, so a reader always sees a complete stack.
    */
   private static ImmutableStack<MailHandler> _currentHandlers = ImmutableStack.<MailHandler>empty().push(new RealMail());

   private static MailBuilder create()
   {
      return new MailBuilder();
   }

   public static MailBuilderTo from(String sender)
   {
      return create().from(sender);
   }

   /**
    * Identity check enforces LIFO order. With trap A pushed before B, releasing A first throws;
    * releasing B and then A succeeds and restores `RealMail` as the top handler.
    */
   private static void release(MailTrap trap)
   {
      synchronized(_lockObject)
      {
         if (_currentHandlers.current() != trap)
            throw ProgramError.withMessage("Attempt to release a trap out of order");
         _currentHandlers = _currentHandlers.pop();
      }
   }

   /**
    * The handler is read under the lock, but `send` runs outside it so slow SMTP delivery does not
    * block `trap` or `release`. A trap pushed after the read does not see this message.
    */
   private static void sendMail(String sender, String target, String subject, String body, boolean isHtml)
   {
      MailHandler handler;
      synchronized(_lockObject)
      {
         handler = _currentHandlers.current();
      }
      handler.send(sender, target, subject, body, isHtml);
   }

   public static MailBuilderSubjectOrBody to(String target)
   {
      return create().to(target);
   }

   /**
    * From the push on, every send from any thread goes to the new trap until it is released.
    */
   public static MailTrap trap()
   {
      MailTrap newTrap;
      synchronized (_lockObject)
      {
         newTrap = new MailTrap();
         _currentHandlers = _currentHandlers.push(newTrap);
      }
      return newTrap;
   }
}
