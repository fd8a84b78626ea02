package org.calrarex.oal;

import java.util.logging.Logger;

/**
 * The library's start: a DOF instance holds systems, connections, servers, domains and
 * authenticators.
 */
public class DOF
{
   /**
    * Library-wide logging. Messages at or above the current level are passed to the
    * {@link java.util.logging.Logger} named "org.calrarex", prefixed by their module.
    */
   public static final class Log
   {
      /**
       * Levels in rising order of severity.
       */
      public enum Level
      {
         TRACE ( java.util.logging.Level.FINEST ),
         DEBUG ( java.util.logging.Level.FINE ),
         WARN ( java.util.logging.Level.WARNING ),
         ERROR ( java.util.logging.Level.SEVERE ),
         FATAL ( java.util.logging.Level.SEVERE );

         private final java.util.logging.Level julLevel;

         Level ( final java.util.logging.Level julLevel ) {
            this.julLevel = julLevel;
         }
      }

      private static final Logger logger = Logger.getLogger ( "org.calrarex" );

      private static volatile Level level = Level.WARN;

      private Log() {
      }

      /**
       * Sets the lowest level that is logged.
       *
       * @param newLevel the level.
       */
      public static void setLevel ( final Level newLevel ) {
         if (newLevel == null) {
            throw new IllegalArgumentException ( "setLevel: level == null" );
         }
         level = newLevel;
         logger.setLevel ( newLevel.julLevel );
      }

      public static Level getLevel() {
         return level;
      }

      public static boolean isLogLevel ( final Level test ) {
         return test.ordinal() >= level.ordinal();
      }

      public static boolean isLogTrace() {
         return isLogLevel ( Level.TRACE );
      }

      public static boolean isLogDebug() {
         return isLogLevel ( Level.DEBUG );
      }

      public static boolean isLogWarn() {
         return isLogLevel ( Level.WARN );
      }

      public static boolean isLogError() {
         return isLogLevel ( Level.ERROR );
      }

      public static boolean isLogFatal() {
         return isLogLevel ( Level.FATAL );
      }

      public static void message ( final Level messageLevel, final String text ) {
         message ( null, messageLevel, text, null );
      }

      public static void message ( final Level messageLevel, final String text, final Throwable exception ) {
         message ( null, messageLevel, text, exception );
      }

      public static void message ( final String module, final Level messageLevel, final String text ) {
         message ( module, messageLevel, text, null );
      }

      /**
       * Logs a message when its level is enabled.
       *
       * @param module the module that logs, or null.
       * @param messageLevel the message's level.
       * @param text the message.
       * @param exception the exception to report with it, or null.
       */
      public static void message ( final String module, final Level messageLevel, final String text, final Throwable exception ) {
         if (!isLogLevel ( messageLevel )) {
            return;
         }
         final String line = (module == null ? "" : module + ": ") + messageLevel + " " + text;
         logger.log ( messageLevel.julLevel, line, exception );
      }
   }
}
