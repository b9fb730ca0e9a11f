package ObnoRix.PDF;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Frame of TElPDFXRefs.addXRef handed on to its nested addXRefInsertEntry: the list itself.
 */
final class $SBPDFCore$$_fpc_nestedvars$482 extends FpcBaseRecordType
{
    public TElPDFXRefs $self;

    public $SBPDFCore$$_fpc_nestedvars$482()
    {
    }
}
