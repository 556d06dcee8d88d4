/**
 * Runs the shell script 101 times (the range 0..100 is inclusive), killing any run that is still
 * going after one second, printing its output or error, then sleeps two minutes before exiting.
 */
class QuickProcessTest {

    static void main (String...args){
        for (i in 0..100) {
            Process p = "./queryDnsPublicationCount.sh dipns1.example".execute()
            try {
                p.waitForOrKill(1000L)
                print "Output : " + p.text
            }catch (Throwable t){
                println "Error " + t.message
            } finally {
                p.destroy()
            }
        }

        println ("please control pipe status now...")

        Thread.sleep(120000L)

        println ("over")

    }
}
