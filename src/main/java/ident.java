/**
 * Prints the specification vendor, title and version from the package of the DocGen class.
 * loadClass turns a missing class into a NoClassDefFoundError that carries the original exception
 * as its cause. An attribute that is absent prints as "null".
 */
public class ident
{
    public static void main(String[] args)
    {
        System.out.println("Company: " + loadClass("com.ValdeNor.hpc.v41.docgen.DocGen").getPackage().getSpecificationVendor());
        System.out.println("Product: " + loadClass("com.ValdeNor.hpc.v41.docgen.DocGen").getPackage().getSpecificationTitle());
        System.out.println("Version: " + loadClass("com.ValdeNor.hpc.v41.docgen.DocGen").getPackage().getSpecificationVersion());
    }
    private static Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        }
        catch(ClassNotFoundException ex)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }
}
